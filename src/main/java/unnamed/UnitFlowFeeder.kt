/*
 * Sends a single Unit value into the given collector, suspending while it is handled.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowFeeder {
  suspend operator fun invoke(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
