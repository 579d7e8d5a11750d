/*
 * Exposes keyed PropertyAllowances results as plain values; each collect re-collects the upstream
 * through PropertyAllowancesResultCollector wrapping the caller's collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PropertyAllowancesFlow(private val flow: Flow<Pair<String, Result<PropertyAllowances>>?>) : Flow<PropertyAllowances?> {
    override suspend fun collect(
        collector: FlowCollector<PropertyAllowances?>
    ) {
        flow.collect(PropertyAllowancesResultCollector(collector))
    }
}
