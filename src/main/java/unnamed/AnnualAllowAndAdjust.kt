/*
 * Wraps the annual allowances and adjustments record in a typed view that delegates cell access to
 * its DataStruct. The adjustments, allowances and non-financials sections are exposed through
 * nested wrapper classes. Each section property reads the parent struct on every access and builds
 * a fresh wrapper over the shared struct. Validation rejects a filled averaging adjustment before
 * deferring to the struct's own check.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * With no struct passed, the default comes from the schema definition looked up by this name, and
 * every nested wrapper below follows the same pattern.
 */
class AnnualAllowAndAdjust(private val data: DataStruct = SchemaDefinitions.requireStruct("SEAnnualAllowAndAdjust")) :
    CellDataSink by data, SubmissionKeys {

    class NonFinancials(private val data: DataStruct = SchemaDefinitions.requireStruct("SEAnnualAllowAndAdjust.nonFinancials")) :
        CellDataSink by data {

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries
    }

    class Adjustments(private val data: DataStruct = SchemaDefinitions.requireStruct("SEAnnualAllowAndAdjust.adjustments")) :
        CellDataSink by data {

        fun getDataStruct(): DataStruct = data

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries
    }

    class Allowances(private val data: DataStruct = SchemaDefinitions.requireStruct("SEAnnualAllowAndAdjust.allowances")) :
        CellDataSink by data {

        fun getDataStruct(): DataStruct = data

        fun getTradingIncomeAllowance(): Double? = data.getDoubleOrNull("tradingIncomeAllowance")

        /**
         * Each struct in the list is wrapped individually, and the enhanced list two lines down
         * reuses the same wrapper type.
         */
        fun getStructuredBuildingAllowances(): List<StructuredBuildingAllowance> =
            data.getListDataStruct("structuredBuildingAllowance").map { StructuredBuildingAllowance(it) }

        fun getEnhancedStructuredBuildingAllowances(): List<StructuredBuildingAllowance> =
            data.getListDataStruct("enhancedStructuredBuildingAllowance").map { StructuredBuildingAllowance(it) }

        fun getDataEntry(key: String): Map.Entry<ValueMap, DataValue?>? = data.getDataEntry(key)

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries

        fun removeDataValue(key: String): Boolean = data.removeDataValue(key)
    }

    class StructuredBuildingAllowance(private val data: DataStruct = SchemaDefinitions.requireStruct("SEAnnualAllowAndAdjust.allowances.structuredBuildingAllowance")) :
        CellDataSink by data

    override fun getDataStruct(): DataStruct = data

    /**
     * Null when the key is unset or holds anything other than a StructValue, and each read builds
     * a new wrapper, so two reads give distinct wrappers over the same struct.
     */
    val adjustments: Adjustments? get() = (getDataStruct().getDataValue("adjustments") as? StructValue)?.getStruct()?.let { Adjustments(it) }
    val allowances: Allowances? get() = (getDataStruct().getDataValue("allowances") as? StructValue)?.getStruct()?.let { Allowances(it) }
    val nonFinancials: NonFinancials? get() = (getDataStruct().getDataValue("nonFinancials") as? StructValue)?.getStruct()?.let { NonFinancials(it) }

    /**
     * False both when the allowances section is missing and when the allowance has no numeric
     * value.
     */
    fun hasTradingIncomeAllowance(): Boolean = allowances?.getTradingIncomeAllowance() != null

    override fun getMatchKeys(): List<String> = listOf("submittedOn", "businessDetailsChangedRecently")

    val validityMessage: String?
        get() {
            // return deprecated message if one of the deprecated fields has data
            val adjust = adjustments
            // The test is by cell type, so any NumericCell here returns the deprecation message
            // and skips the general validity check.
            return if (adjust?.getDataStruct()?.getDataValue("averagingAdjustment") is NumericCell) {
                "Adjustments -> Averaging Adjustment field is currently deprecated and must be left blank"
            } else {
                return data.validityCheck()
            }
        }

    fun getDataValue(key: String): DataValue? = data.getDataValue(key)
}
