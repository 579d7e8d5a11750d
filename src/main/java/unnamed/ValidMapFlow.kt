/*
 * Turns a flow of Result maps into a flow holding only the successful entries, filtered by
 * ValidMapCollector on each collection.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValidMapFlow(
    private val flow: Flow<Map<String, Result<ForeignPropertyPeriod>>?>
): Flow<Map<String, ForeignPropertyPeriod>?> {
    override suspend fun collect(collector: FlowCollector<Map<String, ForeignPropertyPeriod>?>) {
        flow.collect(ValidMapCollector(collector))
    }
}
