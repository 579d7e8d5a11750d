/*
 * Wraps quarterly UK property period results in a PeriodStatus and builds such a result from
 * repository data. Each field row contributes its value for the requested period, and the dates
 * come from that period's entry. When consolidated expenses sit alongside other expense fields,
 * the expenses are rebuilt from the known expense keys.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Helper class that adds some UKP specific logic.
 */
class UkPropertyPeriodStatus(
    processData: IEReturnProcessData,
    firstResult: Result<UkPropertyPeriod>?,
    secondResult: Result<UkPropertyPeriod?>?
) : PeriodStatus<UkPropertyPeriod>(processData, firstResult, secondResult) {

    val primaryPeriod get() = getPrimary()

    companion object {
        fun buildResult(
            repository: DataRepository,
            summary: BusinessSummary,
            period: Int,
            fromDate: String,
            toDate: String,
            adjustDates: Boolean
        ): Result<UkPropertyPeriod> = repository.resolveData(summary, ReturnSection.QUARTERLY_UPDATES)
            .mapCatching { map ->
                var index = 1
                val submission = UkPropertyPeriod()
                // index carries over between keys. When findPeriodIndex returns null for a key,
                // the last found index is reused, and before any match it is 1. For example, if
                // key A matched index 2 and key B matches nothing, B's entry at 2 is added.
                map.forEach { (key, list) ->
                    val quarterIndex = DataImporter.findPeriodIndex(key, list, period)
                    if (quarterIndex != null) {
                        index = quarterIndex
                        val value =
                            list[quarterIndex]
                                ?: throw IllegalArgumentException("No value found for quarter $quarterIndex")
                        // The dates are derived from the matched quarter value, so fromDate and
                        // toDate are added again for every key that matches.
                        val dates = DataImporter.buildKeyPair(fromDate, toDate, adjustDates, value)
                        submission.tryAddDataValue("fromDate", dates.first)
                        submission.tryAddDataValue("toDate", dates.second)
                    }
                    list.getOrNull(index)?.let { entry ->
                        val add = submission.tryAddDataValue(key, entry)
                        // Any add failure aborts the whole build, and mapCatching turns the thrown
                        // error into a failed Result.
                        if (add is PageResult.AddFailure) throw add.error
                    }
                }
                submission.getValidityError().takeIf(String::isNotEmpty)?.let { throw IllegalArgumentException(it) }
                val expenseKeys = UkPropertyPeriod.getExpenseKeys()
                // Implement UKP specific logic:
                // If the data-source includes consolidated expenses as well as further expense fields,
                // rebuild the expenses from the known expense keys.
                val expandedCount = expenseKeys.count { expenseKey ->
                    submission.getExpenses()?.getDataStruct()?.getDataValue(expenseKey) != null
                }
                // For example, with consolidated expenses present and four expense fields of which
                // three are known keys, 4 > 3, so the expenses struct is replaced by just those
                // three known values.
                if (submission.hasConsolidatedExpenses() &&
                    (submission.getExpenses()?.getDataStruct()?.msgData?.dataFields?.size ?: 0) > expandedCount
                ) {
                    Log.i { "Consolidating UKP Submission data" }
                    val expenses = UkPropertyPeriod.Expenses()
                    for (expenseKey in expenseKeys) {
                        val value = submission.getExpenses()?.getDataStruct()?.getDataValue(expenseKey)
                        if (value != null) {
                            expenses.tryAddDataValue(expenseKey, value)
                        }
                    }
                    submission.getUkProperty()?.replaceDataStruct("expenses", expenses.getDataStruct())
                }
                submission
            }
    }
}
