/*
 * Exposes one composable lambda, shared via the object, producing no UI.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object SavingsIncomeTabComposables {
    val lambda = @Composable {}
}
