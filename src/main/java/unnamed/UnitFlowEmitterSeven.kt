/*
 * Emits exactly one Unit per call into the supplied flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlowEmitterSeven {
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
