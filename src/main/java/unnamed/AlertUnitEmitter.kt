/*
 * Emits exactly one Unit into the supplied flow collector, then returns.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class AlertUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
