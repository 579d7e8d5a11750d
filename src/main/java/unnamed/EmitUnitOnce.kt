/*
 * Emits a single Unit into the collector supplied by the calling context.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class EmitUnitOnce {

    context(collector: FlowCollector<Unit>)
    suspend operator fun invoke() {
        collector.emit(value = Unit)
    }
}
