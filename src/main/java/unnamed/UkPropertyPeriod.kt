/*
 * Wraps one UK property period summary: dates sit at the top level, and income and expense figures
 * sit inside a nested "ukProperty" struct. Income and Expenses wrappers are built fresh on each
 * call from that nested struct. amountsByLabel and getValidityError read through these wrappers,
 * so their results follow the current struct contents. Through PeriodSummary it supplies a
 * formatted period text and a label-to-amount map.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class UkPropertyPeriod(private val data: DataStruct = SchemaDefinitions.requireStruct("UkPropertyPeriod")):
    PeriodSummary {

    override val dataStruct: DataStruct get() = data
    fun getSubmittedOn(): String? = getString("submittedOn")

    /**
     * Read with getStringValue, which returns a non-null String, unlike the nullable getString.
     */
    override val fromDate: String get() = getStringValue("fromDate")
    override val toDate: String get() = getStringValue("toDate")

    /**
     * Null when "ukProperty" is absent or is not a struct, which makes getIncome and getExpenses
     * null too.
     */
    fun getUkProperty(): DataStruct? = (dataStruct.getDataValue("ukProperty") as? StructValue)?.struct

    fun getIncome(): Income? {
        return (getUkProperty()?.getDataValue("income") as? StructValue)?.struct?.let { Income(it) }
    }
    fun getExpenses(): Expenses? {
        return (getUkProperty()?.getDataValue("expenses") as? StructValue)?.struct?.let { Expenses(it) }
    }

    fun hasConsolidatedExpenses() = getExpenses()?.getConsolidatedExpenses() != null

    override val periodDescription: String get() = DateFormatter.formatPeriod(fromDate, toDate)

    /**
     * Rebuilt on each access. Every label is present, with missing figures shown as 0.0, and
     * buildMap keeps this insertion order. "Rent a Room" reads rentsReceived.
     */
    override val amountsByLabel: Map<String, Double> get() = buildMap {
        put("Period Amount", getIncome()?.getPeriodAmount() ?: 0.0)
        put("Tax Deducted", getIncome()?.getTaxDeducted() ?: 0.0)
        put("Other Income", getIncome()?.getOtherIncome() ?: 0.0)
        put("Rent a Room", getIncome()?.getRentsReceived() ?: 0.0)
        put("Consolidated Expenses", getExpenses()?.getConsolidatedExpenses() ?: 0.0)
    }

    fun getFormattedToDate(): String = DateFormatter.formatDate(toDate)

    override fun hasData(): Boolean = data.hasData()
    fun getDataValue(key: String): DataCell? = data.getDataValue(key)
    fun getString(key: String): String? = data.getStringOrNull(key)
    fun getStringValue(key: String): String = data.getStringValue(key)
    override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)

    /**
     * Returns the empty string, not null, when valid. Checks run in the order schema, income,
     * expenses, and the first failure is returned. For example, a valid schema with income but an
     * empty expenses struct returns the expenses message.
     */
    fun getValidityError(): String {
        dataStruct.validityCheck()?.let { return it }

        // The != true test covers both a missing Income struct and one that holds no data.
        if (getIncome()?.hasData() != true) return "At least one income value must be present even if zero"
        if (getExpenses()?.hasData() != true) return "At least one expenses value must be present even if zero"

        return ""
    }

    companion object {
        /**
         * Fixed order of the expense field keys; callers read it through getExpenseKeys.
         */
        private val expenseKeys = listOf("consolidatedExpenses", "residentialFinancialCost", "residentialFinancialCostsCarriedForward", "rentARoom")
        fun getExpenseKeys(): List<String> = expenseKeys
    }

    class Expenses(private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.Expenses")):
        CellDataSink {

        fun getDataStruct(): DataStruct { return data }
        fun getConsolidatedExpenses(): Double? = data.getDoubleOrNull("consolidatedExpenses")
        override fun hasData(): Boolean = data.hasData()
        fun getDataEntry(key: String) = data.getDataEntry(key)
        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = data.dataEntries
        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
    }

    class Income(private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.Income")):
        CellDataSink {

        fun getPeriodAmount(): Double? = data.getDoubleOrNull("periodAmount")
        fun getTaxDeducted(): Double? = data.getDoubleOrNull("taxDeducted")
        fun getOtherIncome(): Double? = data.getDoubleOrNull("otherIncome")
        fun getRentsReceived(): Double? = data.getDoubleOrNull("rentsReceived")


        override fun hasData(): Boolean = data.hasData()
        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = data.dataEntries
        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
    }

}
