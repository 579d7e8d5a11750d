package unnamed

import kotlinx.coroutines.flow.FlowCollector

// Mantém só as entradas com sucesso e valor não nulo; um mapa nulo segue como nulo
// Generic so that it serves both ResultMapFlow (SelfEmploymentPeriod?) and ResultMapFlow2 (UkPropertyPeriod)
class ResultMapCollector<T : Any>(
    private val collector: FlowCollector<Map<String, T>?>,
) : FlowCollector<Map<String, Result<T?>>?> {
    /**
     * Example: {a=success(p), b=failure(e), c=success(null)} emits {a=p}; an empty map emits an
     * empty map.
     */
    override suspend fun emit(value: Map<String, Result<T?>>?) =
        collector.emit(value?.flatMap { (k, v) ->
            v.fold(onSuccess = { listOfNotNull(it?.let { period -> k to period }) }, onFailure = { emptyList() })
        }?.toMap())
}
