/*
 * Holds a composable lambda that draws nothing, created once and shared.
 */
package unnamed

import androidx.compose.runtime.Composable

object UKDividendsTabSingletons {
    val emptyContent: @Composable() (() -> Unit) = {  }
}
