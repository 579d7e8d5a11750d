/*
 * Holds one shared composable lambda that emits nothing when it is invoked.
 */
package unnamed

import androidx.compose.runtime.Composable

object ForeignPensionsTabSingletons {
    val foreignPensionsTabLambda: @Composable() () -> Unit = { -> }
}
