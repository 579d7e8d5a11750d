/*
 * Emits one Unit to the collector, suspending until it has been handled.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class StartUnitEmitter {
  suspend fun invokeWith(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
  }
}
