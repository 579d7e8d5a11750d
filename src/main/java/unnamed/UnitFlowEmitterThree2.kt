/*
 * Pushes one Unit value into the given flow collector per call.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowEmitterThree2 {
    suspend fun emitUnit(coll: FlowCollector<Unit>) { coll.emit(Unit) }
}
