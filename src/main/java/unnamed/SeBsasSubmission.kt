/*
 * Reports a self-employment BSAS adjustment section through ReportSection and loads its adjustment
 * data from the repository's BSAS fields. After loading, consolidateBsas rewrites the data when
 * consolidated expenses are declared, so that the expenses struct holds only the consolidated
 * figure and no additions remain.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

class SeBsasSubmission(
    businessSummary: BusinessSummary,
    taxYear: String,
    summary: AdjustableSummaries.AdjustableSummary,
    summaryResult: Result<AdjustableSummary>?,
    dataResult: Result<SebsAdjustments>?
) : ReportSection<AdjustableSummary, SebsAdjustments>(
    businessSummary,
    taxYear,
    summary,
    summaryResult,
    dataResult
) {
    companion object {
        fun consolidateBsas(
            dataRepository: DataRepository,
            businessSummary: BusinessSummary
        ): Result<SebsAdjustments> = runCatching {
            dataRepository.getDataFor(businessSummary, ReturnSection.BSAS_DATA)
                .recoverOrEmptyList().getOrThrow().let { fields ->
                SebsAdjustments().apply adjustments@{
                    // Stops at the first field the struct rejects and rethrows its error, so
                    // runCatching returns a failed Result.
                    fields.forEach { (fieldPath, cell) ->
                        when(val pr = tryAddDataValue(fieldPath, cell)) {
                            is PageResult.AddFailure -> throw pr.error
                            else -> {  }
                        }
                    }

                    // With consolidated expenses, only the consolidated figure is kept and additions are dropped
                    if (hasConsolidatedExpenses &&
                        (additions != null
                            || (expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1)
                        ) {
                        // The message is logged only when the configured minimum level is Info or
                        // lower.
                        if (Log.config.minLevel <= LogLevel.Info) {
                            Log.processLog(LogLevel.Info, Log.tag, null, "Consolidating SE BSAS Submission data")
                        }
                        SebsAdjustments.SebsExpenses().apply {
                            // The label reaches the outer adjustments, because inside this apply a
                            // plain this is the new, empty SebsExpenses. For example, expenses
                            // with three fields (consolidated plus two itemised) become one struct
                            // holding only consolidatedExpenses, or an empty one if that value is
                            // not found.
                            this@adjustments.getDataValue("consolidatedExpenses")?.let {
                                tryAddDataValue("consolidatedExpenses", it)
                            }
                        }.let { dataStruct.replaceDataStruct("expenses", it.dataStruct) }
                        removeDataValue("additions")
                    }
                }
            }
        }
    }

    override fun createEmptyReturn(): SebsAdjustments = SebsAdjustments()
}
