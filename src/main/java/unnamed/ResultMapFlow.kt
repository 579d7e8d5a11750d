/*
 * Adapts a flow of per-key result maps, keeping only successful non-null periods.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResultMapFlow(
    private val source: Flow<Map<String, Result<SelfEmploymentPeriod?>>?>,
) : Flow<Map<String, SelfEmploymentPeriod>?> {
    /**
     * Each collect runs the source anew, wrapping the caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, SelfEmploymentPeriod>?>) =
        source.collect(ResultMapCollector(collector))
}
