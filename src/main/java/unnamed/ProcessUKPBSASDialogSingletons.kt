/*
 * Holds two composable lambdas that draw nothing, created once and shared.
 */
package unnamed

import androidx.compose.runtime.Composable

object ProcessUKPBSASDialogSingletons {
    val placeholderContent: @Composable() (() -> Unit) = {  }
    val placeholderContent2: @Composable() (() -> Unit) = {  }
}
