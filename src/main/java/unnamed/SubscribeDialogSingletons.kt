/*
 * Holds one composable lambda, built once with the object, that takes a RowScope and draws the
 * label "Check payment".
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SubscribeDialogSingletons {
    val lambda: @Composable (RowScope) -> Unit = { scope -> rowContent(scope) }

    @Composable
    private fun rowContent(scope: RowScope) {
        Text("Check payment")
    }
}
