/*
 * Emits a single Unit into the given collector, suspending while downstream handles it.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class EmitUnitLambda {
    suspend inline fun invokeWith(collector: FlowCollector<Unit>) = collector.emit(Unit)
}
