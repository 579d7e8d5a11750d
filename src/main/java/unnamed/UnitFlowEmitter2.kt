/*
 * Pushes one Unit value into the given flow collector per call.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowEmitter2 {
    suspend fun emitUnit(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
