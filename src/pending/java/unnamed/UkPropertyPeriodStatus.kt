package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Helper class that adds some UKP specific logic.
 */
class UkPropertyPeriodStatus(
    processData: IEReturnProcessData,
    firstResult: Result<PeriodSubmission>?,
    secondResult: Result<PeriodSubmission>?
) : PeriodStatus<PeriodSubmission>(processData, firstResult, secondResult) {

    val primaryPeriod get() = primary

    companion object {
        fun buildResult(
            repository: DataRepository,
            summary: BusinessSummary,
            period: Int,
            fromDate: String,
            toDate: String,
            adjustDates: Boolean
        ): Result<PeriodSubmission> = repository.resolveData(summary, ReturnSection.QUARTERLY_UPDATES)
            .mapCatching { map ->
                var index = 1
                val submission = PeriodSubmission()
                // index carries over between keys: keys seen before the first period match read
                // entry 1, later ones read the last matched index.
                map.forEach { (key, list) ->
                    val quarterIndex = ImportUtils.findPeriodIndex(key, list, period)
                    if (quarterIndex != null) {
                        index = quarterIndex
                        val value =
                            list[quarterIndex]
                                ?: throw IllegalArgumentException("No value found for quarter $quarterIndex")
                        val dates = ImportUtils.buildKeyPair(fromDate, toDate, adjustDates, value)
                        submission.tryAddDataValue("fromdate", dates.first)
                        submission.tryAddDataValue("todate", dates.second)
                    }
                    list.getOrNull(index)?.let { entry ->
                        val add = submission.tryAddDataValue(key, entry)
                        // A failed add throws, which mapCatching turns into a failed Result
                        // instead of a partial submission.
                        if (add is PageResult.AddFailure) throw add.thr()
                    }
                }
                // A non-empty validity error also fails the Result.
                submission.validityError.takeIf(String::isNotEmpty)?.let { throw IllegalArgumentException(it) }
                val expenseKeys = PeriodSubmission.expenseKeys
                // Implement UKP specific logic:
                // If the data-source includes consolidated expenses as well as further expense fields,
                // rebuild the expenses from the known expense keys.
                val expandedCount = expenseKeys.count { expenseKey ->
                    submission.expenses?.dataStruct?.getDataValue(expenseKey) != null
                }
                // Rebuild only when consolidated expenses sit beside other fields, e.g. 5 expense
                // fields with 3 known keys present gives 5 > 3; fields outside expenseKeys are
                // dropped.
                if (submission.hasConsolidatedExpenses() &&
                    (submission.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > expandedCount
                ) {
                    Log.i { "Consolidating UKP Submission data" }
                    val expenses = PeriodSubmission.Expenses()
                    for (expenseKey in expenseKeys) {
                        val value = submission.getDataValue(expenseKey)
                        if (value != null) {
                            expenses.tryAddDataValue(expenseKey, value)
                        }
                    }
                    submission.dataStruct.replaceDataStruct("expenses", expenses.dataStruct)
                }
                submission
            }
    }
}
