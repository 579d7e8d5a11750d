/*
 * Builds ForeignPropertyAllowances for one business and label.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class ForeignResultCombiner(
    private val app: AppModel,
    private val summary: BusinessSummary,
    private val label: String
) {
    /**
     * The result is stored as given, while the pair, which carries plain PropertyAllowances rather
     * than a pair with a string, is reduced by AppModel.resolve.
     */
    suspend fun create(result: Result<Pair<PropertyAllowances, String>>?, pair: Pair<String, Result<PropertyAllowances>>?): ForeignPropertyAllowances =
        ForeignPropertyAllowances(
            summary,
            label,
            result,
            AppModel.resolve(app, pair = pair, summary = summary)
        )
}
