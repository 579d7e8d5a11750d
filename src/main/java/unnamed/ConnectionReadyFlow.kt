/*
 * Gives a collector the stream of active accounts once the service is enabled. Consecutive
 * emissions that AccountComparator treats as the same account are dropped.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import uk.co.norviria.common.log.Log

internal class ConnectionReadyFlow(private val mtd: MtdController) {

    suspend fun invokeCollect(collector: FlowCollector<ActiveAccount?>, enabled: Boolean) {
        // When disabled, the collector gets an empty flow and returns at once.
        val base: Flow<ActiveAccount?> = if (!enabled) emptyFlow() else {
            Log.i("HMRC service ready for connect")
            mtd.getAccountFlow().distinctUntilChanged(AccountComparator)
        }
        collector.emitAll(base)
    }
}
