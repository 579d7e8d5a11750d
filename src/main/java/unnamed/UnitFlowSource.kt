/*
 * Emits one Unit into the collector; the call suspends until emit returns.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowSource {
  suspend operator fun invoke(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
