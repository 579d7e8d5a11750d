/*
 * Sends a single Unit signal to the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class DoneUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
