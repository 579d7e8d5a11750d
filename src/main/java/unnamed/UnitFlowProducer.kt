/*
 * Pushes one Unit into the supplied collector and returns once emit completes.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowProducer {
  suspend operator fun invoke(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
