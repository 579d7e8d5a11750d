/*
 * Packages the self-employment adjustments result and summary result, with the business
 * identifiers, into one submission.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class CombineSummariesLambda(
    private val summary: BusinessSummary,
    private val businessId: String,
    private val bsaSummary: AdjustableSummaries.AdjustableSummary,
) {
    /**
     * The summary result goes to the constructor first and the adjustments result second.
     */
    suspend fun invokeWith(
        primaryResult: Result<SebsAdjustments>,
        secondaryResult: Result<AdjustableSummary>,
    ): SeBsasSubmission = SeBsasSubmission(
        summary,
        businessId,
        bsaSummary,
        secondaryResult,
        primaryResult,
    )
}
