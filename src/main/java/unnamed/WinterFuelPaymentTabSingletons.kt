/*
 * Holds a composable lambda that draws nothing, created once and shared.
 */
package unnamed

import androidx.compose.runtime.Composable

object WinterFuelPaymentTabSingletons {
    val emptyContent: @Composable() (() -> Unit) = {  }
}
