/*
 * Exposes a business income summary as typed, read-only views over one DataStruct, while
 * delegating every CellDataSink call to that same struct, so writes and reads share its state.
 * Total, Profit and Loss each wrap a nested struct that is fetched again on every property access.
 * Required figures are read with getDoubleValue and optional ones with getDoubleOrNull.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * With no argument, the backing struct comes from the schema entry named
 * BusinessIncomeSourceSummary.
 */
class BusinessIncomeSourceSummary(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("BusinessIncomeSourceSummary")
     )
    : CellDataSink by dataStruct {

    /**
     * A new Total wrapper is built on each read, and the property is null when the struct has no
     * nested "total" entry.
     */
    val total: Total?
        get() = with(dataStruct) {
            getDataStructOrNull("total")?.let { Total(it) }
        }

    val profit: Profit?
        get() = with(dataStruct) {
            getDataStructOrNull("profit")?.let { Profit(it) }
        }

    val loss: Loss?
        get() = with(dataStruct) {
            getDataStructOrNull("loss")?.let { Loss(it) }
        }

    val outstandingBusinessIncome: Double?
        get() = getAmount("outstandingBusinessIncome")

    /**
     * Uses the nullable read, as the top-level figure is optional.
     */
    fun getAmount(key: String): Double? = dataStruct.getDoubleOrNull(key)

    class Loss(private val dataStruct: DataStruct) : CellDataSink by dataStruct {

        val net: Double
            get() = with(dataStruct) {
                getAmount("net")
            }

        val taxable: Double
            get() = with(dataStruct) {
                getAmount("taxable")
            }

        // Both net and taxable are typed non-null, so they go through getDoubleValue rather than
        // the nullable read.
        fun getAmount(key: String) = dataStruct.getDoubleValue(key)
    }
    class Profit(private val dataStruct: DataStruct) : CellDataSink by dataStruct {

        val net: Double
            get() = with(dataStruct) {
                getAmount("net")
            }

        val taxable: Double
            get() = with(dataStruct) {
                getAmount("taxable")
            }

        val adjusted: Double?
            get() = getAmountOrNull("adjusted")

        /**
         * Used only for the optional adjusted figure, while net and taxable use getAmount.
         */
        fun getAmountOrNull(key: String): Double? = dataStruct.getDoubleOrNull(key)

        fun getAmount(key: String) = dataStruct.getDoubleValue(key)
    }
    class Total(private val dataStruct: DataStruct) : CellDataSink by dataStruct {

        val income: Double
            get() = with(dataStruct) {
                getAmount("income")
            }

        val expenses: Double
            get() = with(dataStruct) {
                getAmount("expenses")
            }

        val additions: Double?
                get() = getAmountOrNull("additions")

        val deductions: Double?
            get() = getAmountOrNull("deductions")

        val accountingAdjustments: Double?
            get() = getAmountOrNull("accountingAdjustments")

        /**
         * The nullable read serves additions, deductions and accountingAdjustments, and getAmount
         * serves income and expenses.
         */
        fun getAmountOrNull(key:String) = dataStruct.getDoubleOrNull(key)

        fun getAmount(key:String) = dataStruct.getDoubleValue(key)
    }
}
