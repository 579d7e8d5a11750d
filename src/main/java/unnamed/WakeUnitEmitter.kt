/*
 * Emits one Unit wake signal into the supplied flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class WakeUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
