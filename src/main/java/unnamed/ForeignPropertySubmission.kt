/*
 * Builds the foreign property report section. consolidateSubmission gathers each property's BSAS
 * adjustment cells from the repository into one Adjustments object, plus a warning text. The
 * constructor passes such a result, together with the summary result, to ReportSection. Any
 * AddFailure error thrown during consolidation surfaces as a failed Result rather than an
 * exception. When consolidated expenses are present, per-property expense blocks holding several
 * fields are cut down to the consolidated figure alone.
 */
package unnamed

import kotlin.Result
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

/**
 * A successful null summary becomes an empty FpbsAdjustableSummary, and the warning string is
 * passed on only when it is not blank.
 */
class ForeignPropertySubmission(
        summary: BusinessSummary,
        taxYear: String,
        adjustableSummary: AdjustableSummaries.AdjustableSummary,
        val foreignProperties: List<ForeignPropertyDetail>,
        result: Result<FpbsAdjustableSummary?>?,
        adjustmentsResult: Result<Pair<Adjustments, String>>?
)

    : ReportSection<FpbsAdjustableSummary, Adjustments>(summary, taxYear, adjustableSummary, result?.map { it ?: FpbsAdjustableSummary() }, adjustmentsResult?.map { it.first },
        adjustmentsResult?.getOrNull()?.second?.takeIf { it.isNotBlank() })
{

    override fun createEmptyReturn(): Adjustments = (newSubmission())

    protected open fun newSubmission(): Adjustments = Adjustments()

    companion object {
        fun consolidateSubmission(
                repository: DataRepository,
                summary: BusinessSummary,
                taxYear: String,
                foreignProperties: List<ForeignPropertyDetail>
        ) = kotlin.runCatching {
            var warnings = ""
            val submission = Adjustments()
            foreignProperties.forEach { fp ->
                val adjustments: List<Pair<String, DataCell>>? =
                        repository.getDataFor(summary, ReturnSection.BSAS_DATA, fp.propertyName.trim()).getOrNull()
                if (adjustments != null) {
                    var seenAdjustments = false
                    // The propertyname row supplies the cell reference and path for the propertyid
                    // cell; without it, the reference falls back to HMRC and the path to empty.
                    val propertyIdRef =
                            adjustments.firstOrNull { it.first.namesEquivalent("propertyname") }?.second
                    val result = submission
                            .tryAddDataValue("propertyid",
                                    StringCell(
                                            fp.propertyId ?: "",
                                            propertyIdRef?.cellReference ?: "HMRC",
                                            propertyIdRef?.path ?: "")
                            )
                    // Throwing inside runCatching turns the whole consolidation into a failure.
                    if (result is PageResult.AddFailure) throw result.error
                    adjustments.forEach { (adjustment, dc) ->
                        if (!adjustment.namesEquivalent("propertyname")) {
                            val addResult = submission.tryAddDataValue(adjustment, dc)
                            // Results other than Success or AddFailure are ignored and do not
                            // count as a seen adjustment.
                            when (addResult) {
                                is PageResult.AddFailure -> {
                                    throw addResult.error
                                }
                                is PageResult.Success -> seenAdjustments = true
                                else -> {}
                            }
                        }
                    }
                    if (!seenAdjustments) warnings += "No BSAS Adjustments found for property '${fp.propertyName}'\n"
                }
                else {
                    // With no repository data, a warning is given only when the property has no
                    // end date, or when its end date lies after midnight UTC of the tax year's
                    // first day and no later than midnight UTC of its last day. A property that
                    // ended before the year gets no warning.
                    if (fp.endDate.isNullOrEmpty() || DateFormatter.toMillis(fp.endDate) in
                            DateFormatter.taxYearDates(taxYear).let {
                                it.first.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()+ 1..
                                it.second.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                            }
                    )
                        warnings += "No Foreign Property BSAS Adjustments found for property '${fp.propertyName}'\n"
                }
            }
            // If consolidated expenses
            if (submission.hasConsolidatedExpenses()) {
                for (element in submission.propertyLevelDetails)
                    // Only expense blocks with more than one field are rebuilt; a missing block
                    // counts as zero fields.
                    if ((element.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1) {
                        Log.i("Consolidating FP BSAS Submission data")
                        val expenses = ForeignPropertyElement.Expenses()
                        // The new Expenses holds just the element's consolidatedExpenses value, if
                        // any, and it then replaces the old block.
                        element.getDataValue("consolidatedExpenses")
                                ?.also {
                                    expenses.tryAddDataValue("consolidatedExpenses",
                                            it
                                    )
                                }
                        element.dataStruct.replaceDataStruct("expenses", expenses.dataStruct)
                    }
            }
            // Warnings are newline-terminated lines, one for each property lacking adjustments.
            submission to warnings
        }
    }
}
