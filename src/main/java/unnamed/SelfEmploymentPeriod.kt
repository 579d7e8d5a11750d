package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Implementation of the [PeriodSummary] interface that represents a Self-Employment
 * accounting period.
 *
 * The period holds the period dates, the period income, the period expenses
 * and the period disallowable expenses as embedded structs.
 **/
class SelfEmploymentPeriod(
    private val data: DataStruct = SchemaDefinitions.requireStruct("SelfEmploymentPeriod")) : PeriodSummary {

    /**
     * Returns the same struct this period wraps, so writes through it change this period.
     */
    override val dataStruct: DataStruct
        get() = data


    /**
     * False both when there is no expenses struct and when it lacks a consolidated value.
     */
    fun hasConsolidatedExpenses() : Boolean = expenses?.consolidatedExpenses != null

    /**
     * Return PeriodDates object which is returned by looking up the
     * embedded data with key "periodDates", or an empty one if there is none.
     */
    val periodDates: PeriodDates
        get() = (data.getDataValue("periodDates") as? StructValue)?.struct?.let { PeriodDates(it) } ?: PeriodDates()

    /**
     * Delegate to the embedded 'Dates' object for the 'from-date' value.
     * @return the 'from-date' value as a String.
     */
    override val fromDate: String
        get() = periodDates.getString("periodStartDate")

    /**
     * Delegate to the embedded 'Dates' object for the 'to-date' value.
     * @return the 'to-date' value as a String.
     */
    override val toDate: String
        get() = periodDates.getString("periodEndDate")

    override val periodDescription: String
        get() = DateFormatter.formatPeriod(fromDate, toDate)

    /**
     * A missing struct or value shows as 0.0, so the map never holds null even though its type
     * allows it.
     */
    override val amountsByLabel: Map<String, Double>
        get() = buildMap {
            put("Turnover", income?.turnover ?: 0.0)
            put("Consolidated Expenses", expenses?.consolidatedExpenses ?: 0.0)
        }

    /**
     * Format the end date value for display.
     */
    fun getFormattedEndDate(): String {
        return DateFormatter.formatDate(this.toDate)
    }



    /**
     * Each access wraps the embedded struct in a new Income, so changes made through it reach this
     * period's data. Null when no income struct is present.
     */
    val income: Income?
        get() = (data.getDataValue("periodIncome") as? StructValue)?.struct?.let { Income(it) }

    /**
     * This class represents the "periodIncome" field of the period.
     */
    class Income(private val data: DataStruct = SchemaDefinitions.requireStruct("SelfEmploymentPeriod.periodIncome")) : CellDataSink {

        val turnover: Double?
            get() = data.getDoubleOrNull("turnover")

        override fun hasData(): Boolean = data.hasData()

        val dataEntries: Set<Map.Entry<ValueMap, DataValue?>> get() = data.dataEntries

        override fun tryAddDataValue(field: String, value: DataValue) = data.tryAddDataValue(field, value)
    }


    val expenses: Expenses?
        get() = (data.getDataValue("periodExpenses") as? StructValue)?.struct?.let { Expenses(it) }

    /**
     * This class represents the "periodExpenses" field of the period.
     */
    class Expenses(private val data: DataStruct = SchemaDefinitions.requireStruct("SelfEmploymentPeriod.periodExpenses")) : CellDataSink {

        val struct: DataStruct
            get() = data

        val consolidatedExpenses: Double?
            get() = data.getDoubleOrNull("consolidatedExpenses")

        override fun hasData(): Boolean = data.hasData()

        fun getDataEntry(key: String)  = data.getDataEntry(key)

        val dataEntries: Set<Map.Entry<ValueMap, DataValue?>> get() = data.dataEntries

        override fun tryAddDataValue(field: String, value: DataValue) = data.tryAddDataValue(field, value)

    }

    val disallowableExpenses: DisallowableExpenses?
        get() = (data.getDataValue("periodDisallowableExpenses") as? StructValue)?.struct?.let { DisallowableExpenses(it) }

    /**
     * This class represents the "periodDisallowableExpenses" field of the period.
     */
    class DisallowableExpenses(private val data: DataStruct = SchemaDefinitions.requireStruct("SelfEmploymentPeriod.periodDisallowableExpenses")) : CellDataSink {

        override fun hasData(): Boolean = data.hasData()

        val dataEntries: Set<Map.Entry<ValueMap, DataValue?>> get() = data.dataEntries

        override fun tryAddDataValue(field: String, value: DataValue) = data.tryAddDataValue(field, value)
    }

    fun getDataValue(name: String) = data.getDataValue(name)

    /**
     * Checks that the struct itself is valid and that both the income and the
     * expenses structs hold data.
     *
     * @return null if the period is valid otherwise the error message
     */
    fun validate(): String? {
        // The struct's own check runs first, and its message takes precedence over the nested
        // checks.
        data.validityCheck()?.let { return it }

        // Validate the state of the nested structs
        if (income != null && income!!.hasData()) {
            // Expenses are checked only after income has data, so a period missing both reports
            // the income message.
            if (expenses != null && expenses!!.hasData()) return null
            else return "At least one expenses value must be present even if zero"
        }
        return "At least one income value must be present even if zero"
    }

    // Check there is at least some data to play with
    override fun hasData(): Boolean = data.hasData()

    /**
     * Returns the struct's PageResult, so callers must check for Failure themselves.
     */
    override fun tryAddDataValue(field:String,value:DataValue) = data.tryAddDataValue(field, value)

    /**
     * Removes the named field from the period data.
     */
    fun removeDataValue(field:String) = data.removeDataValue(field)

}
