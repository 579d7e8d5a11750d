package unnamed

import uk.co.norviria.common.log.Log

/**
 * Builds [DataSections] from a sequence of [DataCell] lists (rows of Name + values).
 *
 * Handles three concerns in a single pass:
 * - Collecting rows into named sections (split at section boundaries)
 * - NINumber matching — rows from a different NI number are dropped
 * - tradingName suffix — a second tradingName signals a new record; [build] persists
 *   the current one and resets. [build] also flushes the final record if no further
 *   tradingName follows.
 *
 * Call [process] for each row, then [build] when a complete record is identified.
 */
class DataSectionBuilder(private val schema: SchemaDefinitions, private val niNumber : String) {
    /**
     * False while rows belong to a different NI number. Those rows are dropped until a section key
     * or a blank NI value resets this.
     */
    private var matching = true

    /**
     * Raw text of the last section-key row; with suffix it forms the record key.
     */
    private var prefix = ""
    private var suffix = ""

    private var currentSection: ReturnSection? = null
    private var propertyNameCell: DataCell? = null
    private var propertyNameValue: DataCell? = null
    private var pendingEntries: MutableList<Pair<String, List<DataCell?>>> = mutableListOf()
    private var sections: MutableMap<ReturnSection, List<Pair<String, List<DataCell?>>>> = mutableMapOf()
    private var categories: MutableMap<String, MutableMap<ReturnSection, List<Pair<String, List<DataCell?>>>>> = mutableMapOf()

    @Suppress("ReturnCount")
    fun process(list: List<DataCell?>): Result<Pair<String, DataSections>?> = runCatching {
        // Keeps letters and digits only, lowercased, e.g. "Trading Name:" becomes "tradingname".
        val key = list[0].toString().filter { c -> c.isLetterOrDigit() }.lowercase()
        if (key.isBlank()) return@runCatching null

        var buildval: Pair<String, DataSections>? = null

        if (schema.isNiNumber(key)) {
            val niVal = list.getOrNull(1)?.toString()
            if (!niVal.isNullOrBlank()) {
                matching = niVal.namesEquivalent(niNumber)
                if (matching) {
                    Log.i { "Including source data as NI $niVal matches" }
                } else {
                    Log.i { "Ignoring source data as NI number is $niVal c.f. $niNumber" }
                }
            } else if (!matching) {
                Log.i { "Including source data as NI match has been reset by key field $key" }
                matching = true
            }
        }

        // If this is a sectionKey, build the current section and or categories data and persist
        if (schema.isSectionKey(key)) {
            // A section key always starts a new record. build must run before prefix and suffix
            // change, because the record key uses their old values.
            matching = true
            buildval = build()
            suffix = ""
            prefix = list[0].toString()
            propertyNameValue = null
        }
        if (!matching) { return@runCatching null }

        // Process data fields
        if (schema.isKnownField(key)) {
            // Put tradingName fields into suffix
            if ("tradingName".namesEquivalent(key)) {
                // A second tradingName closes the current record under the old suffix before the
                // new one is stored.
                if (!suffix.isBlank()) {
                    buildval = build()
                }
                suffix = list.getOrNull(1)?.toString() ?: ""

            // Put propertyName fields into special fields
            } else if ("propertyName".namesEquivalent(key)) {
                // Pending entries belong to the previous property, so flush before the property
                // name is replaced.
                flushPending()
                propertyNameCell = list[0]
                propertyNameValue = list.getOrNull(1)

            // Put all other fields into pending entries
            //   when a new section is identified the old one is flushed
            } else {
                val section = ReturnSection.findByKey(key)
                if (section != null && section != currentSection) {
                    flushPending()
                    currentSection = section
                    // Per-property sections get the property name added once, so every category
                    // group carries it.
                    if (section.isPerPropertyName(prefix) && propertyNameValue != null) {
                        if (pendingEntries.none { entry -> entry.first == "propertyname" }) {
                            pendingEntries.add(Pair("propertyname", listOf(propertyNameCell, propertyNameValue)))
                        }
                    }
                }
                pendingEntries.add(Pair(key, list))
            }
        }
        buildval
    }.handleFailure()

    // Merge pending entries into the right bucket.
    // Per-property sections -> stored per category, keyed by the propertyName value.
    // Everything else -> stored as a plain section.
    private fun flushPending() {
        val section = currentSection ?: return
        // Cleared so the next field of the same section reopens it after a flush.
        currentSection = null
        if (pendingEntries.isEmpty()) return

        if (section.isPerPropertyName(prefix)) {
            val category = propertyNameValue?.toString()?.trim()
            // Entries of a per-property section with no property name are discarded.
            if (!category.isNullOrEmpty()) {
                // Repeats of a section for one category are appended, not replaced.
                categories.getOrPut(category) { mutableMapOf() }
                    .merge(section, pendingEntries) { existing, added -> existing + added }
            }
        } else {
            // A repeated plain section replaces the earlier entries.
            sections[section] = pendingEntries
        }
        pendingEntries = mutableListOf()
    }

    fun build(): Pair<String, DataSections>? {
        flushPending()
        // Returns null when no plain section and no category section was collected.
        if (sections.isEmpty() && categories.isEmpty()) return null

        // e.g. prefix "Business" and suffix "Shop" give "Business_Shop".
        val recordKey = if (suffix.isBlank()) prefix else "${prefix}_$suffix"
        // Entry lists are copied, so later rows cannot change a built record.
        val du = DataSections(sections.mapValues { (_, entries) -> GroupedData(entries.toList()) },
            categories.mapValues { (_, catSections) ->
                catSections.mapValues { (_, entries) -> GroupedData(entries.toList()) }
            })
        sections = mutableMapOf()
        categories = mutableMapOf()
        return Pair(recordKey, du)
    }
}
