/*
 * Turns each keyed LossesAndClaimsData result into a single-entry map and forwards it downstream,
 * so failures and null pairs arrive as null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class LossesAndClaimsMapCollector(private val collector: FlowCollector<Map<String, LossesAndClaimsData>?>) :
    FlowCollector<Pair<String, Result<LossesAndClaimsData>>?> {
    override suspend fun emit(value: Pair<String, Result<LossesAndClaimsData>>?) {
        val mapResult = value?.let {
            val result = it.second
            // Example: ("k", success(d)) emits {k=d}; a success holding null emits an empty map; a
            // failure emits null.
            when {
                result.isSuccess -> result.getOrNull()?.let { gsResponse ->
                    mapOf(it.first to gsResponse)
                } ?: emptyMap()
                else -> null
            }
        }
        collector.emit(mapResult)
    }
}
