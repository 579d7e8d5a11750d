/*
 * Fetches the UK property adjustable summary for one business, taxpayer and tax year.
 */
package unnamed

private class FetchDetailLambda(
    private val appModel: AppModel,
    private val nino: String,
    private val taxYear: String,
    private val businessId: String,
    private val correlationId: String,
) {
    suspend fun fetchDetails(): Result<UkpbsAdjustableSummary> {
        // The client's result is returned unchanged with no parsing step, and correlationId is
        // passed as a named argument.
        return appModel.taxApiClient.fetchUkPropertySummary(
            nino,
            taxYear,
            businessId,
            correlationId = correlationId
        )
    }
}
