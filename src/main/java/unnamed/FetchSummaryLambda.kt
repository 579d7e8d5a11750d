/*
 * Fetches the self-employment adjustable summary for one taxpayer and tax year, then parses it
 * into a typed summary.
 */
package unnamed

private class FetchSummaryLambda(
    private val appModel: AppModel,
    private val nino: String,
    private val taxYear: String,
    private val businessId: String,
    private val correlationId: String,
) {
    suspend fun fetchSummary(): Result<AdjustableSummary> {
        // A failed fetch skips parsing and keeps its original failure.
        return appModel.taxApiClient.fetchAdjustableSummary(
            nino,
            "self-employment",
            correlationId,
            taxYear
        ).map { AdjustableSummary(DataStructSerializer.parseStruct(it, "SEBSAdjustableSummary")) }
    }
}
