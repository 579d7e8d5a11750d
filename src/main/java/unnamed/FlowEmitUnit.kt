/*
 * Emits a single Unit value into the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class FlowEmitUnit {
    suspend fun emit(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
