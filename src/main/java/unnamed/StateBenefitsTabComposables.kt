/*
 * Keeps a single composable lambda whose invocation emits no UI elements.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object StateBenefitsTabComposables {
    val lambda = @Composable {}
}
