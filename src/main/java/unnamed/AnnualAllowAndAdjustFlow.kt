/*
 * Exposes keyed results as AnnualAllowAndAdjust values; every collect re-collects the upstream
 * through a PairSecondCollector wrapping the caller's collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AnnualAllowAndAdjustFlow(private val flow: Flow<Pair<String, Result<AnnualAllowAndAdjust>>?>) : Flow<AnnualAllowAndAdjust?> {
    override suspend fun collect(
        collector: FlowCollector<AnnualAllowAndAdjust?>
    ) {
        flow.collect(PairSecondCollector(collector))
    }
}
