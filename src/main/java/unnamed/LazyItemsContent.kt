/*
 * Builds the content for one lazy-list index by passing that summary and a click action bound to
 * it to BSASRow.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LazyItemsContent(private val list: List<AdjustableSummaries.AdjustableSummary>, private val onClick: (AdjustableSummaries.AdjustableSummary) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = list[index]
        // Keyed on both the handler and the item, so one action object survives recomposition
        // until either key changes.
        val callback: BoundCallbackAction = remember(onClick, item) { BoundCallbackAction(onClick, item) }
        BSASRow(item, callback)
    }
}
