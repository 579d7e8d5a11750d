/*
 * Forwards only each pair's successful Result value, emitting null when the pair is null or the
 * Result failed.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class PairSecondCollector(
    private val collector: FlowCollector<AnnualAllowAndAdjust?>
): FlowCollector<Pair<*, Result<AnnualAllowAndAdjust>>?> {
    override suspend fun emit(value: Pair<*, Result<AnnualAllowAndAdjust>>?) {
        collector.emit(value?.let {
            it.second.getOrNull()
        })
    }
}
