package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that forwards the non-null values of [upstream] to its collectors.
 */
class DelegatingFlow(
    private val upstream: Flow<AccountSession?>,
) : Flow<AccountSession> {

    /**
     * Nulls are dropped, not forwarded, so collectors wait indefinitely if upstream only emits
     * null.
     */
    override suspend fun collect(collector: FlowCollector<AccountSession>) {
        upstream.collect { session ->
            if (session != null) {
                collector.emit(session)
            }
        }
    }
}
