/*
 * Builds an AnnualSummaryResult for one business and label.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class ResultCombiner(
    private val app: AppModel,
    private val summary: BusinessSummary,
    private val label: String
) {
    /**
     * The result is kept as given, while AppModel.resolve turns the labelled pair into the
     * constructor's last argument using the stored summary.
     */
    suspend fun create(result: Result<AnnualAllowAndAdjust>?, pair: Pair<String, Result<AnnualAllowAndAdjust>>?): AnnualSummaryResult =
        AnnualSummaryResult(
            summary,
            label,
            result,
            AppModel.resolve(app, pair = pair, summary = summary)
        )
}
