/*
 * Loads one business's annual UK property allowances and adjustments and turns them into a single
 * checked UkPropertyAnnualData. fetchConsolidatedData writes each resolved message into a fresh
 * struct, trims empty building-allowance lists, runs the schema check and, when needed, collapses
 * the allowances. Any error thrown inside mapCatching becomes a failed Result instead of escaping.
 */
package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

class UkPropertyAnnualResult(
    businessSummary: BusinessSummary,
    taxYear: String,
    dataUKPAAARes: Result<UkPropertyAnnualData>?,
    hmrcUKPAAARes: Result<UkPropertyAnnualData>?
): SubmissionState<UkPropertyAnnualData>(businessSummary, taxYear, dataUKPAAARes, hmrcUKPAAARes) {
    val ukPropertyData: UkPropertyAnnualData? get() = dataSubmission

    companion object {

        fun fetchConsolidatedData(dataRepository: DataRepository, summary: BusinessSummary): Result<UkPropertyAnnualData> {
            return dataRepository.resolveData(summary, ReturnSection.ANNUAL_SUMMARY).mapCatching { messages ->
                val uData = UkPropertyAnnualData()
                val sData = StructWriter(uData.getDataStruct())

                messages.forEach { msg ->
                    val pr = sData.writeValues(msg.first, msg.second)
                    // Stop at the first write that fails; the thrown error becomes the returned
                    // failure.
                    if(pr is PageResult.AddFailure) throw pr.error
                }

                // trim empty dynamic datastructs
                uData.getAllowances()?.let { allow ->
                    if(allow.getStructuredBuildingAllowances().isEmpty()) allow.removeDataValue("structuredBuildingAllowance")
                }
                // Allowances is fetched again because each call builds a new wrapper over the
                // struct.
                uData.getAllowances()?.let { allow ->
                    if(allow.getEnhancedStructuredBuildingAllowances().isEmpty()) allow.removeDataValue("enhancedStructuredBuildingAllowance")
                }

                // A non-null validity error fails the whole Result with that text.
                uData.getValidityError()?.let { throw IllegalArgumentException(it) }

                // multiple allowances entries are consolidated into a single Allowances datastruct
                if(uData.hasPropertyIncomeAllowance()) {
                    // The Elvis operator binds before the comparison, so a missing struct counts
                    // as 0 fields. For example, three fields gives 3 > 1 and the struct is
                    // rebuilt, while one field alone is left as it is.
                    if(uData.getAllowances()?.getDataStruct()?.msgData?.dataFields?.size ?: 0 > 1) {
                        if (Log.config.minLevel <= LogLevel.Info) {
                            Log.processLog(LogLevel.Info, Log.tag, null, "Consolidating UKP AAA data")
                        }

                        // The new struct starts from the schema default and gets at most the
                        // propertyIncomeAllowance cell, so any other allowance fields are left out
                        // after the replacement.
                        val consolidated = UkPropertyAnnualData.Allowances()
                        uData.getDataValue("propertyIncomeAllowance")?.let { consolidated.tryAddDataValue("propertyIncomeAllowance", it) }

                        // assign the complete data struct to the parent
                        uData.getDataStruct().replaceDataStruct("allowances", consolidated.getDataStruct())
                    }
                }

                uData
            }
        }
    }
}
