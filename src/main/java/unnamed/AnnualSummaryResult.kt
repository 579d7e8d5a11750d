package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * The state of the complete Annual Summary, built from the data result
 * and the HMRC result.
 */
class AnnualSummaryResult(businessSummary: BusinessSummary,
                          taxYear: String,
                          dataSEAAARes: Result<AnnualAllowAndAdjust>?,
                          hmrcSEAAARes: Result<AnnualAllowAndAdjust>?
) : SubmissionState<AnnualAllowAndAdjust>(businessSummary, taxYear, dataSEAAARes, hmrcSEAAARes) {

    companion object {

        /**
         * Any exception thrown inside mapCatching, including a failed require, becomes a failed
         * Result instead of escaping to the caller.
         */
        fun loadAnnualSummary(repo: DataRepository, summary: BusinessSummary): Result<AnnualAllowAndAdjust> {
            return repo.resolveData(summary, ReturnSection.ANNUAL_SUMMARY)
                .mapCatching { ok ->
                    val annual = AnnualAllowAndAdjust()
                    val writer = StructWriter(annual.getDataStruct())
                    ok.forEach { (key, values) ->
                        val added = writer.writeValues(key, values)
                        // The first failed write aborts the whole load, and the partly filled
                        // object is dropped.
                        if (added is PageResult.AddFailure) throw added.error
                    }

                    val allowances = annual.allowances
                    // Remove the building allowance lists when they are present but empty
                    if (allowances?.getStructuredBuildingAllowances()?.isEmpty() == true) allowances?.removeDataValue("structuredBuildingAllowance")
                    // Empty lists are removed before validation, so the check sees them as absent.
                    if (allowances?.getEnhancedStructuredBuildingAllowances()?.isEmpty() == true) allowances?.removeDataValue("enhancedStructuredBuildingAllowance")


                    // Now we validate the values, which may succeed or fail
                    val msg = annual.validityMessage
                    require(msg == null) { msg.toString() }


                    // With a trading income allowance present, the allowances are rebuilt
                    // to hold only the trading income allowance when other values are present too.
                    if (annual.hasTradingIncomeAllowance()) {
                        // Counts the fields in the allowances message; 0 when there is no
                        // allowances struct.
                        val numFields = annual.allowances?.getDataStruct()?.msgData?.dataFields?.size ?: 0
                        // For example, a trading income allowance plus one other allowance gives
                        // 2, so allowances are rebuilt. With only 1 field, nothing changes.
                        if (numFields > 1) {
                            Log.i { "Consolidating SE AAA data" }
                            val consolidated = AnnualAllowAndAdjust.Allowances()
                            // If the value is absent, the replacement allowances struct stays
                            // empty.
                            annual.getDataValue("tradingIncomeAllowance")?.let { consolidated.tryAddDataValue("tradingIncomeAllowance", it) }
                            annual.getDataStruct().replaceDataStruct("allowances", consolidated.getDataStruct())
                        }
                    }
                    annual
                }
        }
    }

    // Link the annualSummary accessor to the super primary accessor
    val annualSummary get() = dataSubmission
}
