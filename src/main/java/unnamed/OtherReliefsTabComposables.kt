/*
 * Holds one shared composable lambda that emits no UI when invoked.
 */
package unnamed

import androidx.compose.runtime.Composable

internal object OtherReliefsTabComposables {
    val lambda = @Composable {}
}
