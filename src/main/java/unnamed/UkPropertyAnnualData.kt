/*
 * Wraps a schema-backed DataStruct for UK property annual allowances and adjustments, giving typed
 * reads and nested wrappers over its sub-structs. The top-level readers cast the "adjustments" and
 * "allowances" cells to StructValue and wrap the inner struct in Adjustments or Allowances.
 * Allowances in turn wraps each element of its building-allowance lists in
 * StructuredBuildingAllowance. Writes go through tryAddDataValue or removeDataValue on the wrapped
 * struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * The default argument builds an empty struct from the named schema; pass an existing struct to
 * wrap data that is already loaded.
 */
class UkPropertyAnnualData(private val data: DataStruct = SchemaDefinitions.requireStruct("UkPropertyAllowAndAdjust")): SubmissionKeys {
    override fun getDataStruct(): DataStruct { return data }
    fun getSubmittedOn(): String? = getString("submittedOn")

    /**
     * Null when "adjustments" is absent or is not a StructValue. Each call builds a fresh
     * Adjustments wrapper.
     */
    fun getAdjustments(): Adjustments? { return (getDataStruct().getDataValue("adjustments") as? StructValue)?.struct?.let { Adjustments(it) } }
    /**
     * Same lookup as getAdjustments, on "allowances": null when the cell is absent or is not a
     * struct.
     */
    fun getAllowances(): Allowances? { return (getDataStruct().getDataValue("allowances") as? StructValue)?.struct?.let { Allowances(it) } }

    /**
     * False both when allowances is missing and when it holds no propertyIncomeAllowance number.
     */
    fun hasPropertyIncomeAllowance(): Boolean { return getAllowances()?.getPropertyIncomeAllowance() != null }

    /**
     * Null means the struct passed its schema check; a string holds the failure text.
     */
    fun getValidityError(): String? = getDataStruct().validityCheck()

    override fun hasData(): Boolean = data.hasData()
    fun getDataValue(key: String): DataCell? = data.getDataValue(key)
    fun getString(key: String): String? = data.getStringOrNull(key)
    override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)

    class StructuredBuildingAllowance(private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.allowances.structuredBuildingAllowance")):
        CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
    }

    class Allowances(private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.allowances")):
        CellDataSink {

        fun getDataStruct(): DataStruct { return data }
        fun getPropertyIncomeAllowance(): Double? = data.getDoubleOrNull("propertyIncomeAllowance")

        /**
         * Each list element becomes its own wrapper; an empty list gives an empty result, which
         * fetchConsolidatedData uses to drop the key.
         */
        fun getStructuredBuildingAllowances(): List<StructuredBuildingAllowance> = data.getListDataStruct(
            "structuredBuildingAllowance").map { StructuredBuildingAllowance(it) }
        fun getEnhancedStructuredBuildingAllowances(): List<StructuredBuildingAllowance> = data.getListDataStruct(
            "enhancedStructuredBuildingAllowance").map { StructuredBuildingAllowance(it) }
        override fun hasData(): Boolean = data.hasData()
        fun getDataEntry(key: String) = data.getDataEntry(key)
        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = data.dataEntries
        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
        /**
         * Used to drop list keys that turned out empty after loading.
         */
        fun removeDataValue(key: String) = data.removeDataValue(key)
    }

    class Adjustments(private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.adjustments")):
        CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        fun getEntries(): Set<Map.Entry<ValueMap, DataCell?>> = data.dataEntries
        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
    }

}
