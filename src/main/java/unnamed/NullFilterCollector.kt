/*
 * Forwards only null sessions to the wrapped collector and drops every non-null value.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class NullFilterCollector(private val collector: FlowCollector<AccountSession?>) : FlowCollector<AccountSession?> {
    override suspend fun emit(value: AccountSession?) {
        if (value == null) {
            collector.emit(value)
        }
    }
}
