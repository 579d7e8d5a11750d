/*
 * Delivers exactly one Unit value through the given collector's emit call.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowSender {
  suspend operator fun invoke(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
