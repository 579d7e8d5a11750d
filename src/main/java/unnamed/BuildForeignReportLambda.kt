/*
 * Builds a foreign-property submission from a repository, an optional list of property details and
 * an already fetched adjustable-summary result, consolidating the details through a nested mapper.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

internal class BuildForeignReportLambda(
    private val appModel: AppModel,
    private val summary: BusinessSummary,
    private val businessId: String,
    private val bsaSummary: AdjustableSummaries.AdjustableSummary,
) {
    suspend fun invokeWith(
        pair: Pair<DataRepository, List<ForeignPropertyDetail>?>,
        summaryResult: Result<FpbsAdjustableSummary>,
    ): ForeignPropertySubmission {
        val (repository, details) = pair
        // The mapper is bound to this call's details, so resolving it consolidates exactly the
        // list that came in with the pair.
        val detailsResult =
            AppModel.resolve(appModel, repository, ForeignDetailsMapper(details, summary, businessId)::mapDetails)
        // A null details list is stored in the submission as an empty list.
        return ForeignPropertySubmission(
            summary,
            businessId,
            bsaSummary,
            details ?: listOf(),
            summaryResult,
            detailsResult
        )
    }

    private class ForeignDetailsMapper(
        private val details: List<ForeignPropertyDetail>?,
        private val summary: BusinessSummary,
        private val businessId: String,
    ) {
        fun mapDetails(repository: DataRepository): Result<Pair<Adjustments, String>>? {
            // With null details no consolidation runs, and the result is null rather than a
            // failure.
            return details?.let {
                ForeignPropertySubmission.consolidateSubmission(
                    repository,
                    summary,
                    businessId,
                    details
                )
            }
        }
    }
}
