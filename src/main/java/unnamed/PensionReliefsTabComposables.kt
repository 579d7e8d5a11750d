/*
 * Provides a singleton composable lambda; calling it adds nothing to composition.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object PensionReliefsTabComposables {
    val lambda = @Composable {}
}
