package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Holds one DataSections per source key, merging sources loaded under the same key.
 */
class DataRepository(
    schema: SchemaDefinitions,
    source: String
) {
    private val loader: DataSectionBuilder = DataSectionBuilder(schema, source)
    private val valuesByKey = mutableMapOf<String, DataValue>()
    private val sourcesByKey = mutableMapOf<String, DataSections>()

    /**
     * Returns the backing map itself, so later loads show through it.
     */
    fun getValues(): Map<String, DataValue> = this.valuesByKey

    /**
     * Errors from processing or merging end up in the returned Result; a null result registers
     * nothing.
     */
    fun load(list: List<DataValue>) : Result<Unit> = runCatching {
        loader.process(list)
            .getOrThrow()
            ?.also(::registerSource)
    }

    private fun registerSource(keyValue: Pair<String, DataSections>) {
        val (key, data) = keyValue
        // The first source for a key is stored as is. Later ones are merged into it, and a failed
        // merge is rethrown, leaving the stored entry unchanged.
        when (val current = this.sourcesByKey[key]) {
            null -> { this.sourcesByKey[key] = data }
            else -> {
                current.merge(data)
                    .onSuccess { merged -> this.sourcesByKey[key] = merged }
                    .onFailure { throw it }
            }
        }
    }

    /**
     * A null from build registers nothing and still succeeds.
     */
    fun loadAll() : Result<Unit> = runCatching {
        val keyValue = loader.build()
            keyValue
                ?.also(::registerSource)
            }

    /**
     * Keys look like "<bsag>_<name>", so "Self Employment_Acme" gives "Acme". Keys without that
     * prefix become "" and are dropped.
     */
    private fun tradingNamesFor(bsag: String): List<String> =
        sourcesByKey.keys
            .map { it.substringAfter("${bsag}_", "") }
            .filter { it.isNotEmpty() }

    private fun findSource(summary: BusinessSummary): DataSections? =
        if (sourcesByKey.size == 1 && sourcesByKey.keys.first().isEmpty()) {
            sourcesByKey.values.first()
        } else {
            sourcesByKey.filter { it.key equivalentTo summary.typeOfBusiness }.let {
                // Only a single key match is used. None or several fall through to the composite
                // keys below.
                if (it.size == 1) it.values.first()
                else {
                    // check for bsag_ matches
                    val bsagTradingNameKey = "${summary.typeOfBusiness}_${summary.tradingName}"
                    val bsagTradingTypeKey = "${summary.typeOfBusiness}_${summary.tradingType}"
                    val bsagIdKey = "${summary.typeOfBusiness}_${summary.businessId}"
                    // With a trading name, only the key prefix is compared, so
                    // "<type>_<name>_extra" also matches. The first match in insertion order wins.
                    sourcesByKey.filter { entry ->
                        (
                            if (summary.tradingName.isNotEmpty()) entry.key.take(bsagTradingNameKey.length)
                            else entry.key
                        ) equivalentTo bsagTradingNameKey
                        || entry.key equivalentTo bsagTradingTypeKey
                        || entry.key equivalentTo bsagIdKey
                    }.values.firstOrNull()
                }
            }
        }

    fun getDataFor(
        summary: BusinessSummary,
        sourceSection: ReturnSection,
        propertyName: String = ""
    ): Result<List<Pair<String, DataValue>>> = runCatching {
        // Keeps the value at index 1 of each list, so key to [a, b] becomes key to b. Lists
        // shorter than two are dropped.
        resolveData(summary, sourceSection, propertyName).getOrThrow()
            .mapNotNull { (key, list) ->
                list.getOrNull(1)?.let { dataValue -> key to dataValue }
            }
    }

    fun resolveData(
        summary: BusinessSummary, sourceSection: ReturnSection, propertyName: String = "",
    ): Result<List<Pair<String, List<DataValue?>>>> = runCatching {
        if (sourcesByKey.isEmpty()) throw Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab.")
        val source = findSource(summary)
        // A missing source and an unknown property name both fail with a message listing what was
        // found.
        if (
            source == null
            || (propertyName.isNotBlank() && !source.hasCategory(propertyName))
        ) {
            val missingDataMessage = when {
                summary.tradingName.isNotBlank() || propertyName.isNotBlank() -> {
                    when (summary.typeOfBusiness) {
                        "foreign-property" -> {
                            val props = source?.getCategories()
                            buildString {
                                appendLine("No data found for foreign property named '$propertyName'")
                                if (props != null && props.isNotEmpty()) {
                                    appendLine("Data Source found data for foreign properties named:")
                                    props.forEach { appendLine(" - $it") }
                                }
                            }
                        }
                        "self-employment" -> {
                            // Trading names are read from keys prefixed "Self Employment", not the
                            // "self-employment" type string.
                            val tradingNames = tradingNamesFor("Self Employment")
                            buildString {
                                appendLine("No data found for self-employment trading as '${summary.tradingName}'")
                                if (tradingNames.isNotEmpty()) {
                                    appendLine("Data Source found data for trading names:")
                                    tradingNames.forEach { appendLine(" - $it") }
                                }
                            }
                        }
                        else -> "No data found for ${summary.uniqueDescription}"
                    }
                }
                else -> "No data found for ${summary.uniqueDescription}"
            }
            throw NoSuchElementException(missingDataMessage)
        }

        // Get the business detail necessary for trade summary
        val businessDetail = source.getSection(ReturnSection.BUSINESS_DETAIL).getOrThrow()

        // Business detail is returned alone here so it is not added twice. Other sections are
        // prefixed with it.
        if (sourceSection == ReturnSection.BUSINESS_DETAIL) {
            businessDetail
        } else {
            // got some matching data for this summary
            businessDetail + source.getSection(sourceSection, propertyName).getOrThrow()
        }
    }

    fun hasSource(section: ReturnSection): Boolean =
        sourcesByKey.keys.any { it equivalentTo section.key }

    /**
     * Reports problems as a failed Result rather than throwing.
     */
    fun findData(section: ReturnSection): Result<List<Pair<String, List<DataValue?>>>> {
        if (sourcesByKey.isEmpty())
            return Result.failure( Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab."))
        val data = sourcesByKey.filter { it.key equivalentTo section.key }.values.firstOrNull()
            ?: return Result.failure( Exception("No matching ${section} data has been loaded.\n\nCheck your data source files.") )
        return data.getSection(section)
    }

    fun getPairsFor(section: ReturnSection): Result<List<Pair<String, DataValue>>> =
        runCatching {
            findData(section).getOrThrow().mapNotNull { (key, list) ->
                list.getOrNull(1)?.let { dataValue -> key to dataValue }
            }
        }

    fun checkLoaded(): Result<Unit> =
        if (sourcesByKey.isNotEmpty()) Result.success(Unit)
        else Result.failure(NoSuchElementException("No source data loaded!"))

}
