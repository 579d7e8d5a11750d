package unnamed

import kotlinx.coroutines.flow.FlowCollector

// Mantém só as entradas com sucesso e valor não nulo; um mapa nulo segue como nulo
class ResultMapCollector(
    private val collector: FlowCollector<Map<String, SelfEmploymentPeriod>?>,
) : FlowCollector<Map<String, Result<SelfEmploymentPeriod?>>?> {
    /**
     * Example: {a=success(p), b=failure(e), c=success(null)} emits {a=p}; an empty map emits an
     * empty map.
     */
    override suspend fun emit(value: Map<String, Result<SelfEmploymentPeriod?>>?) =
        collector.emit(value?.flatMap { (k, v) ->
            v.fold(onSuccess = { listOfNotNull(it?.let { period -> k to period }) }, onFailure = { emptyList() })
        }?.toMap())
}
