/*
 * Holds one composable lambda with a RowScope receiver, which matches the Material3 button content
 * slot.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OkButtonSingletons {
    // Button content showing "OK".
    val okButtonLambda: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
