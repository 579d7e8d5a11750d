/*
 * Forwards each map with its failed Result entries removed, keeping successful values under their
 * keys; a null map stays null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ValidMapCollector(
    private val collector: FlowCollector<Map<String, ForeignPropertyPeriod>?>
): FlowCollector<Map<String, Result<ForeignPropertyPeriod>>?> {
    override suspend fun emit(value: Map<String, Result<ForeignPropertyPeriod>>?) {
        // {a=success(p), b=failure} becomes {a=p}, and an all-failed map becomes empty, not null.
        val map = value?.mapNotNull { (k, v) ->
            v.getOrNull()?.let { k to it }
        }?.toMap()
        collector.emit(map)
    }

}
