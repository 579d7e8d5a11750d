/*
 * Emits a single Unit into the given collector, then returns.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class EmitUnitLambda2 {
    suspend fun runCollect(collector: FlowCollector<in Unit>) {
        collector.emit(Unit)
    }
}
