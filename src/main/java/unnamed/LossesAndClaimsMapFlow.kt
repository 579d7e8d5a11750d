/*
 * Exposes keyed LossesAndClaimsData results as maps; each collect re-collects the upstream through
 * LossesAndClaimsMapCollector, which emits one map per upstream value.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LossesAndClaimsMapFlow(private val flow: Flow<Pair<String, Result<LossesAndClaimsData>>?>) : Flow<Map<String, LossesAndClaimsData>?> {
    override suspend fun collect(
        collector: FlowCollector<Map<String, LossesAndClaimsData>?>
    ) {
        flow.collect(LossesAndClaimsMapCollector(collector))
    }
}
