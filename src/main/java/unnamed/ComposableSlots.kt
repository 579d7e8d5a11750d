package unnamed

import androidx.compose.runtime.Composable

/**
 * Collects Composable contents to be added as list items for
 * [androidx.compose.foundation.lazy.LazyListScope.items]
 */
internal class ComposableSlots {
    private val slots = mutableListOf<@Composable () -> Unit>()
    /**
     * Returns the backing list itself, so later additions show through earlier reads.
     */
    val items: List<@Composable () -> Unit>
        get() = slots

    /**
     * @see [androidx.compose.foundation.lazy.LazyListScope.item]
     */
    fun addContent(content: @Composable () -> Unit) {
        slots.add(content)
    }
}
