/*
 * Builds a UkPropertyAnnualResult for one business and label.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class AltResultCombiner(
    private val app: AppModel,
    private val summary: BusinessSummary,
    private val label: String
) {
    /**
     * The already-loaded result is stored as given, while the labelled pair is reduced to a single
     * value by AppModel.resolve for the stored summary.
     */
    suspend fun create(result: Result<UkPropertyAnnualData>?, pair: Pair<String, Result<UkPropertyAnnualData>>?): UkPropertyAnnualResult =
        UkPropertyAnnualResult(
            summary,
            label,
            result,
            AppModel.resolve(app, pair = pair, summary = summary)
        )
}
