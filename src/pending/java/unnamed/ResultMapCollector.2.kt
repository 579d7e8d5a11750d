package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ResultMapCollector(
    private val collector: FlowCollector<Map<String, UkPropertyPeriod>?>
): FlowCollector<Map<String, Result<UkPropertyPeriod>>?> {
    override suspend fun emit(value: Map<String, Result<UkPropertyPeriod>>?) {
        // Failed results are dropped with their keys. A null input stays null, and all-failed
        // input gives an empty map.
        val map = value?.mapNotNull { (k, v) ->
            v.getOrNull()?.let { k to it }
        }?.toMap()
        collector.emit(map)
    }
}
