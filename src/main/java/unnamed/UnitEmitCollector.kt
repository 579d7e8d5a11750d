/*
 * Emits exactly one Unit to the given collector, returning once emit resumes.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class UnitEmitCollector {
    suspend fun startCollection(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
