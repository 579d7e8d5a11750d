/*
 * Exposes a single shared composable lambda whose body draws nothing.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object PartnershipIncomeTabComposables {
    val lambda = @Composable {}
}
