/*
 * Drops the key of each PropertyAllowances result and emits its value; a null pair or a failure
 * emits null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class PropertyAllowancesResultCollector<T>(private val collector: FlowCollector<PropertyAllowances?>) :
    FlowCollector<Pair<T, Result<PropertyAllowances>>?> {
    override suspend fun emit(value: Pair<T, Result<PropertyAllowances>>?) {
        collector.emit(value?.second?.getOrNull())
    }
}
