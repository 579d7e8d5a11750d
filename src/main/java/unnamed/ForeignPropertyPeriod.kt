/*
 * Wraps a DataStruct for one foreign property period and reads every field from it on each access.
 * By default the struct comes from the "ForeignPropertyPeriod" schema. foreignProperties builds
 * new element wrappers from the list each time it is read. getValidationError requires income and
 * expenses for each property, and requires that all properties agree on consolidation.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class ForeignPropertyPeriod(override val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignPropertyPeriod")) : PeriodSummary {

    val submittedOn : String?
        get() = getStringOrNull("submittedOn")

    val foreignProperties: List<ForeignPropertyElement>
        get() = dataStruct.getListDataStruct( "foreignProperty").map { ForeignPropertyElement(it) }

    override val fromDate : String
        get() = getStringValue("fromDate")

    override val toDate : String
        get() = getStringValue("toDate")

    override val periodDescription: String
        get() = DateFormatter.formatPeriod(fromDate, toDate)

    /**
     * Keys are numbered by list position starting at 1, and missing values become 0.0. Two
     * properties give four entries, "FP 1 - …" and "FP 2 - …".
     */
    override val amountsByLabel: Map<String, Double>
        get() = buildMap {
            foreignProperties.forEachIndexed { index, fp ->
                this[ "FP ${index + 1} - Consolidated Expenses" ] = fp.expenses?.consolidatedExpenses ?: 0.0
                this[ "FP ${index + 1} - Rent Amount" ] = fp.income?.rentAmount ?: 0.0
            }
        }

    val formattedToDate : String
        get() = DateFormatter.formatDate(toDate)

    /**
     * True when any property has consolidated expenses. getValidationError then demands that all
     * of them do.
     */
    val isConsolidated: Boolean
        get() = foreignProperties.any { it.expenses?.hasConsolidatedExpenses() == true }

    /**
     * Returns the first failure in property order, or null when all pass or the list is empty. For
     * example, if property 1 is consolidated and property 2 is detailed, expectsConsolidated is
     * true and property 2 fails the third check.
     */
    fun getValidationError(): String? {
        val expectsConsolidated = isConsolidated

        foreignProperties.forEach { fp ->
            if (fp.income == null || !fp.income!!.hasData()) {
                return "At least one income value must be present even if zero"
            }
            if (fp.expenses == null || !fp.expenses!!.hasData()) {
                return "At least one expenses value must be present even if zero"
            }
            if (expectsConsolidated != (fp.expenses?.hasConsolidatedExpenses() ?: false)) {
                return "HMRC Restriction: All expenses must be consolidated or fully detailed"
            }
        }
        return null
    }

    override fun hasData() = dataStruct.hasData()

    fun getStringOrNull(valueName: String): String? = dataStruct.getStringOrNull(valueName)

    fun getStringValue(valueName: String): String = dataStruct.getStringValue(valueName)

    override fun tryAddDataValue(valueName: String, value: DataValue): PageResult = dataStruct.tryAddDataValue(valueName, value)

    companion object {
        // These are the only expense fields kept when quarterly expenses are consolidated.
        val expenseKeys = listOf(
            "consolidatedExpenses",
            "ResidentialFinancialCost",
            "broughtFwdResidentialFinancialCost"
        )
    }
}
