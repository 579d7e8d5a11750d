/*
 * Exposes a flow of Result maps as a flow of plain UkPropertyPeriod maps, handing each collection
 * to ResultMapCollector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResultMapFlow2(
    private val flow: Flow<Map<String, Result<UkPropertyPeriod>>?>
): Flow<Map<String, UkPropertyPeriod>?> {
    override suspend fun collect(collector: FlowCollector<Map<String, UkPropertyPeriod>?>) {
        flow.collect(ResultMapCollector(collector))
    }
}
