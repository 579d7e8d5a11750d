/*
 * Sends a single Unit value to the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class UnitEmitterThree {
    suspend fun runEmit(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
