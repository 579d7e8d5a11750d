/*
 * Builds a quarterly submission only for self-employment details, pairing them with the
 * obligations result and the result stored for that business id.
 */
package unnamed

internal class BuildSelfEmploymentResult {

    /**
     * Null details or a business that is not self-employment give null, and a null map passes a
     * null detail result through.
     */
    suspend operator fun invoke(
        obligationsResult: Result<SelfEmploymentPeriod>,
        detailsByBusinessId: Map<String, Result<SelfEmploymentPeriod>>?,
        details: IEReturnProcessData?,
    ): QuarterlySubmission? =
        details
            ?.takeIf { it.businessSummary.isSelfEmployment() }
            ?.let { businessDetails ->
                // A missing entry for the business counts as a successful empty result.
                val detailResult =
                    detailsByBusinessId?.let {
                        it[businessDetails.businessSummary.businessId] ?: Result.success(null)
                    }
                QuarterlySubmission(
                    businessDetails,
                    obligationsResult,
                    detailResult,
                )
            }
}
