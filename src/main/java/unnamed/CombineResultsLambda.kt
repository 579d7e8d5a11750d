/*
 * Combines four optional results into one ResidentialDisposalsResult.
 */
package unnamed

internal object CombineResultsLambda : suspend (
    Result<ResidentialDisposalsSection>?,
    Result<NonPpdResponseSection>?,
    Result<PropertyDisposals>?,
    Result<PropertyDisposals>?,
) -> ResidentialDisposalsResult? {
    /**
     * Any null argument yields null; a failed Result counts as present and is passed on unchanged.
     */
    override suspend fun invoke(
        v1: Result<ResidentialDisposalsSection>?,
        v2: Result<NonPpdResponseSection>?,
        v3: Result<PropertyDisposals>?,
        v4: Result<PropertyDisposals>?,
    ) = if (listOf(v1, v2, v3, v4).all { it != null }) ResidentialDisposalsResult(
        v1!!, v2!!, v3!!, v4!!
    ) else null
}
