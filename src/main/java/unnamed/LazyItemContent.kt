package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Emits the composable stored at the given index of a lazy list. */
private class LazyItemContent(private val items: List<@Composable () -> Unit>) {
    /**
     * Index must lie within items. The stored composable is invoked, not returned.
     */
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int): Unit = items[index]()
}
