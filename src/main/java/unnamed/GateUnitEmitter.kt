/*
 * Pushes one Unit value downstream through the supplied flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class GateUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
