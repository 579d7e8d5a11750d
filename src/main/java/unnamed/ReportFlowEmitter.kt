/*
 * Sends a single Unit signal to the collector, suspending while it is handled.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

private suspend fun reportFlowEmitter(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
}
