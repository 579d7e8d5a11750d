package unnamed

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

object SchemaDefinitions {

    /**
     * Insertion order is kept, so findStruct2 searches registries in the order they were added and
     * the first match wins.
     */
    private val cache: MutableMap<String, ValueMapRegistry> = LinkedHashMap()

    data class MapEntry(
        val key: String,
        val dataType: DataType,
        val pattern: String = "",
        val mandatory: Boolean = false,
        val minLimit: Pair<Double, Boolean>? = null,  // >= or >
        val maxLimit: Pair<Double, Boolean>? = null,   // <= or <
        val display_name: String? = null,
        val children: List<MapEntry> = emptyList()
    )

    private fun buildStruct(rawClassName: String, registry: ValueMapRegistry): DataStruct {

        val fields = LinkedHashMap<ValueMap, Any?>()

        // Empty when the name has no dot; for example, "a.b.c" gives "b.c".
        val searchKey = rawClassName.substringAfter('.', "")

            if (searchKey.length > 0) {

                // The trailing dot stops "b.c" from also matching a sibling such as "b.cd".
                val sk2 = "$searchKey."
                val kids = registry.getValues().filterKeys { key -> key.startsWith(sk2) }
                        .mapKeys { (key, _) -> key.removePrefix(sk2) }.toMutableMap()
                kids.forEach { (key, value) ->
                    if (!key.contains('.')) {
                        fields.put(value, null)
                    }
                }

                // For example, "a.b.c" gives "c".
                val className = rawClassName.substringAfterLast('.')

                return  DataStruct (className, ValueMapRegistry (kids), DataFieldMap(fields) )

            }

            // Here searchKey is always empty, so every registry key passes the prefix test below.
            val startsWith = searchKey
            registry.getValues().forEach { key, value ->
                if ( startsWith.length ==0 || key.startsWith(startsWith)) {
                    // Top-level keys have no dot and get an empty parent.
                    val parent = key.substringBeforeLast('.', missingDelimiterValue = "")
                    // Skip values nested inside a struct or list other than the one asked for
                    if (!(!ValueMatcher.namesEquivalent(parent, startsWith) && (registry.getValues()[parent]?.dataType == DataType.STRUCT || registry.getValues()[parent]?.dataType == DataType.LIST))) {
                        fields.put(value, null)
                    }
                }
            }

        return DataStruct(rawClassName, registry, DataFieldMap(fields))
    }

    fun findStruct2(rawClassName: String): DataStruct {
        // A non-null result from findStruct is returned before any suffix search.
        findStruct(rawClassName)?.let {
            return it
        }
        cache.values.forEach { registry ->
                val holdingStructs = registry.getValues().filter { (_, vm) -> vm.dataType == DataType.STRUCT }

                // Matches by a case-insensitive suffix with Locale.ROOT, so "Income" matches
                // "a.income".
                holdingStructs.forEach { (holdingStruct, vm) ->
                    if (holdingStruct.lowercase(java.util.Locale.ROOT).endsWith(rawClassName.lowercase(java.util.Locale.ROOT))) {
                        // We have a match
                        val fields = LinkedHashMap<ValueMap, Any?>()
                        val hsTail = holdingStruct

                        // Unlike buildStruct, the keys keep their full "holdingStruct." prefix.
                        val holds = registry.getValues().filterKeys { key -> key.startsWith("$hsTail." ) }.toMutableMap()
                        holds.forEach { (k, hv) ->
                            if(!k.removePrefix("$hsTail.").contains( '.')) {
                                fields.put(hv, null)
                            }
                        }

                        return DataStruct(rawClassName, ValueMapRegistry(holds), DataFieldMap( fields))
                    }
            }
        }

        // Thrown when neither the direct lookup nor any cached STRUCT key matches.
        throw Exception("No value mapping found for $rawClassName")
    }

    private fun customerReferenceField(pattern: String): MapEntry =
        MapEntry("customerReference", DataType.STRING, pattern)

    private fun eventField(pattern: String): MapEntry =
        MapEntry("event", DataType.STRING, pattern)

    private fun gainAmountField(): MapEntry =
        MapEntry("gainAmount", DataType.DOUBLE, mandatory = true)

    // A count of years, from 0 to 99 inclusive
    private fun yearsField(key: String): MapEntry =
        MapEntry(key, DataType.DOUBLE, minLimit = 0.0 to true, maxLimit = 99.0 to true)

    private fun gainEventFields(pattern: String): List<MapEntry> =
        listOf(
            customerReferenceField(pattern),
            eventField(pattern),
            gainAmountField(),
            MapEntry("taxPaid", DataType.BOOLEAN, mandatory = true),
            yearsField("yearsHeld"),
            yearsField("yearsHeldSinceLastGain"),
            MapEntry("deficiencyRelief", DataType.DOUBLE)
        )

    private fun incomeSourceStruct(key: String, displayName: String? = null): MapEntry =
        MapEntry(
            key,
            DataType.STRUCT,
            display_name = displayName,
            children = listOf(
                MapEntry("amountBeforeTax", DataType.DOUBLE, mandatory = true),
                MapEntry("allowableExpenses", DataType.DOUBLE),
                MapEntry("taxDeducted", DataType.DOUBLE),
                MapEntry("lossesBroughtForward", DataType.DOUBLE),
                MapEntry("carryForwardLosses", DataType.DOUBLE)
            )
        )

    /**
     * At least one disposal is required, and both limits are inclusive.
     */
    private fun numberOfDisposalsField(): MapEntry =
        MapEntry(
            "numberOfDisposals",
            DataType.DOUBLE,
            mandatory = true,
            minLimit = 1.0 to true,
            maxLimit = 9.9999999999E10 to true
        )

    // An amount with a lower limit of 0 inclusive
    private fun nonNegativeField(maxLimit: Pair<Double, Boolean>?, key: String, mandatory: Boolean = false): MapEntry =
        MapEntry(key, DataType.DOUBLE, mandatory = mandatory, minLimit = 0.0 to true, maxLimit = maxLimit)

    // An amount that may also be negative
    private fun signedField(maxLimit: Pair<Double, Boolean>?, key: String, mandatory: Boolean = false): MapEntry =
        MapEntry(key, DataType.DOUBLE, mandatory = mandatory, minLimit = -9.999999999999E10 to true, maxLimit = maxLimit)

}
