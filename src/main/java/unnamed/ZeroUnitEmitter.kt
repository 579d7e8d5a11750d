/*
 * Sends exactly one Unit value to the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
