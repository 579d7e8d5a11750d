/*
 * Holds one composable lambda, built once, that calls an empty composable.
 */
package unnamed

import androidx.compose.runtime.Composable

object TaxCalculationDialogSingletons {
    val lambda: @Composable () -> Unit = { content() }

    @Composable
    private fun content() {
    }
}
