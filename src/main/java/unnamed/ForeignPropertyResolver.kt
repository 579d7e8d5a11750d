/*
 * Computes foreign property allowances, paired with a string, for one business by running the
 * allowance build through AppModel.resolve against a given repository.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

internal class ForeignPropertyResolver(
    private val app: AppModel,
    private val summary: BusinessSummary
) {
    /**
     * Resolve supplies the context passed to the loader, and the list is captured from this call,
     * so each call can use a different list.
     */
    suspend fun create(
        context: DataRepository,
        list: List<ForeignPropertyDetail>?
    ): Result<Pair<PropertyAllowances, String>>? = AppModel.resolve(
        app = app,
        context = context,
        // no result when the foreign property list is missing
        loader = { ctx -> list?.let { ForeignPropertyAllowances.buildAllowances(ctx, summary, it) } }
    )
}
