/*
 * Packages the UK property adjustments result and summary result, with the business identifiers,
 * into one submission.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class CombineDetailsLambda(
    private val summary: BusinessSummary,
    private val businessId: String,
    private val bsaSummary: AdjustableSummaries.AdjustableSummary,
) {
    /**
     * The constructor takes the summary result before the adjustments result, so the two results
     * are passed in the reverse of this method's parameter order.
     */
    suspend fun invokeWith(
        primaryResult: Result<UkPbsAdjustments>,
        secondaryResult: Result<UkpbsAdjustableSummary>,
    ): UkpBsasSubmission = UkpBsasSubmission(
        summary,
        businessId,
        bsaSummary,
        secondaryResult,
        primaryResult,
    )
}
