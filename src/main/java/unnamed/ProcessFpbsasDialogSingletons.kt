/*
 * Holds two composable lambdas, built once with the object, each calling a private composable that
 * emits no UI.
 */
package unnamed

import androidx.compose.runtime.Composable

object ProcessFpbsasDialogSingletons {
    val lambdaFirst: @Composable () -> Unit = { firstContent() }

    val lambdaSecond: @Composable () -> Unit = { secondContent() }

    @Composable
    private fun firstContent() {
    }

    @Composable
    private fun secondContent() {
    }
}
