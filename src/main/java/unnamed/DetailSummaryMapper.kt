/*
 * Adapts UK property consolidation into a function that takes only a repository.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

    internal class DetailSummaryMapper(
        private val summary: BusinessSummary,
    ) {
        /**
         * The summary is fixed at construction, and only the repository changes from call to call.
         */
        fun mapSummary(repository: DataRepository): Result<UkPbsAdjustments> =
            UkpBsasSubmission.consolidateUkpBsas(
                repository,
                summary,
            )
    }
