/*
 * Collects source afresh on every collect call, routing values through a GgResultCollector wrapped
 * around the caller's collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThrottledFlow(
    private val source: Flow<TaxLiabilityAdjustments>,
) : Flow<TaxLiabilityAdjustments> {
    override suspend fun collect(collector: FlowCollector<TaxLiabilityAdjustments>) {
        source.collect(GgResultCollector(collector))
    }
}
