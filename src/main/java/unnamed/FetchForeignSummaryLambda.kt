/*
 * Fetches the foreign-property adjustable summary for one taxpayer and tax year, then parses it
 * into a typed summary.
 */
package unnamed

private class FetchForeignSummaryLambda(
    private val appModel: AppModel,
    private val nino: String,
    private val taxYear: String,
    private val businessId: String,
    private val correlationId: String,
) {
    suspend fun fetchForeignSummary(): Result<FpbsAdjustableSummary> {
        // Only a successful response is parsed, and a failure passes through map unchanged.
        return appModel.taxApiClient.fetchAdjustableSummary(
            nino,
            "foreign-property",
            correlationId,
            taxYear
        ).map { FpbsAdjustableSummary(DataStructSerializer.parseStruct(it, "FPBSAdjustableSummary")) }
    }
}
