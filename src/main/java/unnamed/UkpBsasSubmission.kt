/*
 * Reports a UK property BSAS adjustment section through ReportSection and loads its adjustments
 * from the repository's BSAS fields. When consolidated expenses are declared and the expenses
 * struct holds more than one field, consolidateUkpBsas replaces that struct with one holding only
 * the consolidated figure. Unlike the self-employment version, nothing else is removed.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

class UkpBsasSubmission(
    businessSummary: BusinessSummary,
    taxYear: String,
    summary: AdjustableSummaries.AdjustableSummary,
    summaryResult: Result<UkpbsAdjustableSummary>?,
    dataResult: Result<UkPbsAdjustments>?
) : ReportSection<UkpbsAdjustableSummary, UkPbsAdjustments>(
    businessSummary,
    taxYear,
    summary,
    summaryResult,
    dataResult
) {
    companion object {
        fun consolidateUkpBsas(
            dataRepository: DataRepository,
            businessSummary: BusinessSummary
        ): Result<UkPbsAdjustments> = runCatching {
            dataRepository.getDataFor(businessSummary, ReturnSection.BSAS_DATA)
                .recoverOrEmptyList().getOrThrow().let { fields ->
                UkPbsAdjustments().apply adjustments@{
                    // Any field the struct rejects ends the load, and its error becomes the failed
                    // Result.
                    fields.forEach { (fieldPath, cell) ->
                        when(val pr = tryAddDataValue(fieldPath, cell)) {
                            is PageResult.AddFailure -> throw pr.error
                            else -> {  }
                        }
                    }
                    // With consolidated expenses, only the consolidated figure is kept
                    if (hasConsolidatedExpenses() &&
                        (getExpenses()?.getData()?.msgData?.dataFields?.size ?: 0) > 1) {
                        if (Log.config.minLevel <= LogLevel.Info) {
                            Log.processLog(LogLevel.Info, Log.tag, null, "Consolidating UKP BSAS Submission data")
                        }
                        // As in the self-employment version, the adjustments label is needed
                        // because a plain this here is the new Expenses; if no consolidated value
                        // is found, the replacement struct is empty.
                        UkPbsAdjustments.Expenses().apply {
                            this@adjustments.getDataValue("consolidatedExpenses")?.let {
                                tryAddDataValue("consolidatedExpenses", it)
                            }
                        }.let { getData().replaceDataStruct("expenses", it.getData()) }
                    }
                }
            }
        }
    }

    override fun createEmptyReturn(): UkPbsAdjustments = UkPbsAdjustments()

    /**
     * The base class gets whatever getUkProperty returns instead of the adjustments as loaded.
     */
    override fun finalizeReturn(adjustments: UkPbsAdjustments): UkPbsAdjustments = adjustments.getUkProperty()
}
