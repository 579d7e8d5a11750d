/*
 * Adapts self-employment consolidation into a function that takes only a repository.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

    private class SummaryMapper(
        private val summary: BusinessSummary,
    ) {
        /**
         * The summary is fixed at construction, and each call consolidates against the repository
         * it is given.
         */
        fun mapSummary(repository: DataRepository): Result<SebsAdjustments> =
            SeBsasSubmission.consolidateBsas(
                repository,
                summary,
            )
    }
