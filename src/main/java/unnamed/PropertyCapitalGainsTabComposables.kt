/*
 * Holds one reusable composable lambda with an empty body, drawing nothing.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object PropertyCapitalGainsTabComposables {
    val lambda = @Composable {}
}
