/*
 * Emits a single Unit to the given collector on each call.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

data object UnitFlowEmitter3 : suspend (FlowCollector<Unit>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
