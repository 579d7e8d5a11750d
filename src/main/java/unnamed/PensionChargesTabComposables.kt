/*
 * Keeps one composable lambda, created once, that renders no content.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object PensionChargesTabComposables {
    val lambda = @Composable {}
}
