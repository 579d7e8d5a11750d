/*
 * Delivers a single Unit tick to the given flow collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class TickUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
