/*
 * A cold flow that maps each DataRepository from the source into an annual allowance and
 * adjustment result.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcmtd.data.BusinessSummary

class MappedFlow(
    private val source: Flow<DataRepository>,
    private val app: AppModel,
    private val summary: BusinessSummary
) : Flow<Result<AnnualAllowAndAdjust>?> {
    /**
     * Each collect call subscribes to the source again with a new MappingCollector, so no state is
     * shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<Result<AnnualAllowAndAdjust>?>) =
        source.collect(MappingCollector(collector, app, summary))
}
