package unnamed

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.MapType
import uk.co.norviria.pcmtd.data.ValueLimit
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

// Builds the field schemas for the property and related sections, turns them
// into message maps, and finds the schema that best matches a set of keys or a
// struct name.
object SchemaDefinitions {

    /**
     * Keyed by schema name. mutableMapOf keeps insertion order, so both lookups below scan schemas
     * in the order they were added, and that order settles ties.
     */
    private val cache = mutableMapOf<String, MessageMap>()

    /**
     * Returns the name of the schema that counts the most of the given keys. On a tie the schema
     * met first keeps the win, because the test is strictly greater than.
     */
    fun bestMatchingSchema(keys: Set<String>): String {
        // This stays the returned value when the cache is empty or no schema counts any of the
        // keys.
        var best: String = ""
        // Starting at zero means a schema must count at least one key to be chosen.
        var maxCount = 0
        for ((name, schema) in cache) {
            val count = schema.countKeysIn(keys)
            if (count > maxCount) {
                maxCount = count
                best = name
            }
        }
        return best
    }

    /**
     * Returns a [DataStruct] built from the schema whose key matches the part of
     * [name] before the first dot, or null if no schema matches.
     */
    fun findStruct(name: String): DataStruct? {
        // With limit 2, the split yields the part before the first dot, and the whole name when
        // there is no dot. For example, "ukProperty.adjustments" gives "ukProperty".
        val inName = name.split(".", limit = 2)[0]
        // The first equivalent entry in insertion order wins, even if a later key would also
        // match.
        val match = cache.entries.firstOrNull {
            ValueMatcher.namesEquivalent(inName, it.key)
        }
        return if (match != null) {
            // The full name, not only the prefix, is passed on with the matched schema.
            buildStruct(name, match.value)
        } else null
    }

    /**
     * Property schema with a single mandatory "ukProperty" struct. A mandatory flag applies only
     * to its own entry: "jointlyLet" is required while its parent "rentARoom" is not.
     * propertyIncomeAllowance is bounded from 0 to 1000, and each Boolean in its pairs becomes the
     * second argument of ValueLimit.
     */
    private fun ukPropertyFields2(): List<FieldSpec> = listOf(

        FieldSpec(
            key        = "submittedOn",
            dataType = DataType.STRING,
        ),

        FieldSpec(
            key         = "ukProperty",
            dataType    = DataType.STRUCT,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "adjustments",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "balancingCharge",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "privateUseAdjustment",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "businessPremisesRenovationAllowanceBalancingCharges",
                            dataType    = DataType.DOUBLE,
                            displayName = "BPRA Balancing Charges",
                        ),
                        FieldSpec(
                            key         = "nonResidentLandlord",
                            dataType    = DataType.BOOLEAN,
                            mandatory   = true,
                        ),
                        FieldSpec(
                            key         = "rentARoom",
                            dataType    = DataType.STRUCT,
                            displayName = "Rent a Room",
                            children    = listOf(
                                FieldSpec(
                                    key         = "jointlyLet",
                                    dataType    = DataType.BOOLEAN,
                                    mandatory   = true,
                                ),
                            ),
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "allowances",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "annualInvestmentAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "businessPremisesRenovationAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherCapitalAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfReplacingDomesticItems",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "propertyIncomeAllowance",
                            dataType    = DataType.DOUBLE,
                            minLimit    = Pair(0.0, true),
                            maxLimit    = Pair(1000.0, true),
                        ),
                        FieldSpec(
                            key         = "zeroEmissionsCarAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "structuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                        FieldSpec(
                            key         = "enhancedStructuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * Unlike the UK schema, "foreignProperty" is a LIST and is not mandatory here. Every field
     * below it is keyed under the list path, for example
     * "foreignProperty.allowances.annualInvestmentAllowance". The nested
     * "structuredBuildingAllowance" is a list inside a list, and its listKeys become
     * "amount,firstYear,building".
     */
    private fun foreignPropertyFields2(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "submittedOn",
            dataType    = DataType.STRING,
        ),

        FieldSpec(
            key         = "foreignProperty",
            dataType    = DataType.LIST,
            children    = listOf(
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "adjustments",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "privateUseAdjustment",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "balancingCharge",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "allowances",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "annualInvestmentAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfReplacingDomesticItems",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherCapitalAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "zeroEmissionsCarAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "propertyIncomeAllowance",
                            dataType    = DataType.DOUBLE,
                            minLimit    = Pair(0.0, true),
                            maxLimit    = Pair(1000.0, true),
                        ),
                        FieldSpec(
                            key         = "structuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * Every field, including "submittedOn", sits inside the mandatory list, so
     * "foreignPropertyDetails" is the only top-level key this schema produces.
     */
    private fun foreignPropertyDetailsFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "foreignPropertyDetails",
            dataType    = DataType.LIST,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "submittedOn",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "propertyName",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "countryCode",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "endDate",
                    dataType    = DataType.DATE,
                ),
                FieldSpec(
                    key         = "endReason",
                    dataType    = DataType.STRING,
                ),
            ),
        ),
    )

    /**
     * The two date keys carry an alternative name after the comma. "fromDate,periodStartDate" is
     * stored under "fromDate", with altKeys ["periodStartDate"].
     */
    private fun periodicForeignPropertyFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "submittedOn",
            dataType    = DataType.STRING,
        ),
        FieldSpec(
            key         = "fromDate,periodStartDate",
            dataType    = DataType.DATE,
        ),
        FieldSpec(
            key         = "toDate,periodEndDate",
            dataType    = DataType.DATE,
        ),
        FieldSpec(
            key         = "foreignProperty",
            dataType    = DataType.LIST,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "income",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "rentIncome",
                            dataType    = DataType.STRUCT,
                            children    = listOf(
                                FieldSpec(
                                    key         = "rentAmount",
                                    dataType    = DataType.DOUBLE,
                                ),
                            ),
                        ),
                        FieldSpec(
                            key         = "foreignTaxCreditRelief",
                            dataType    = DataType.BOOLEAN,
                        ),
                        FieldSpec(
                            key         = "premiumsOfLeaseGrant",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherPropertyIncome",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "foreignTaxPaidOrDeducted",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "specialWithholdingTaxOrUkTaxPaid",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "expenses",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "premisesRunningCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "repairsAndMaintenance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "financialCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "professionalFees",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "travelCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfServices",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "other",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "residentialFinancialCost",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "broughtFwdResidentialFinancialCost",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "consolidatedExpenses",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * Each call builds a fresh map from freshly built specs, so callers never share entries
     * through this function.
     */
    private fun buildTree(specs: List<FieldSpec>): MessageMap {
        val result = MessageMap()
        // The empty prefix keeps top-level keys free of a leading dot.
        addFields(specs, "", result)
        return result
    }

    /**
     * Flattens the spec tree into dot-separated paths, one entry per field at any depth. Recursion
     * depth follows the nesting of the spec literals.
     */
    private fun addFields(
        specs: List<FieldSpec>,
        prefix: String,
        target: MessageMap
    ) {
        for (spec in specs) {
            // With no comma the whole key is the base key. The base key is not trimmed, so a space
            // before the comma would remain part of it.
            val baseKey = spec.key.substringBefore(',')
            // For example, jointlyLet ends up under "ukProperty.adjustments.rentARoom.jointlyLet".
            val fullKey = if (prefix.isEmpty()) baseKey else "$prefix.$baseKey"
            // Keys after the first comma are alternative names for the field
            val altKeys = spec.key.split(",").drop(1).map(String::trim)
            // A LIST entry records the base names of its element fields. Its element fields are
            // then added under the list's own path with no index, so all elements share one entry
            // per field.
            if (spec.dataType == DataType.LIST) {
                // Only the part before any comma is listed, so a child's alternative names are
                // left out of listKeys. For structuredBuildingAllowance this yields
                // "amount,firstYear,building".
                val keys = spec.children.map { it.key.substringBefore(',') }
                // A missing display name is stored as an empty string rather than null.
                target[fullKey] = ValueMap(
                    baseKey = baseKey,
                    displayName = spec.displayName ?: "",
                    type = MapType.LABEL,
                    dataType = DataType.LIST,
                    listKeys = keys.joinToString(","),
                    required = spec.mandatory,
                    stringPattern = spec.pattern,
                    altKeys = altKeys
                )
                // Populate the list item with its element children
                addFields(spec.children, fullKey, target)
            } else {
                // This branch covers STRUCT and scalar fields. Each limit pair becomes a
                // ValueLimit, and a field with no pair gets a null limit.
                target[fullKey] = ValueMap(
                    baseKey = baseKey,
                    displayName = spec.displayName ?: "",
                    type = MapType.LABEL,
                    dataType = spec.dataType,
                    required = spec.mandatory,
                    stringPattern = spec.pattern,
                    minLimit = spec.minLimit?.let { (value, exclusive) -> ValueLimit(value, exclusive) },
                    maxLimit = spec.maxLimit?.let { (value, exclusive) -> ValueLimit(value, exclusive) },
                    altKeys = altKeys
                )
                // Scalar specs have no children, so only structs recurse from this branch.
                if (spec.children.isNotEmpty()) {
                    addFields(spec.children, fullKey, target)
                }
            }
        }
    }
}
