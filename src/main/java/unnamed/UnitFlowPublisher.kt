/*
 * Emits a single Unit to the collector, suspending until downstream has processed it.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowPublisher {
  suspend operator fun invoke(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
