/*
 * Holds fixed Compose content for buttons and toggles: text labels, an icon-plus-text label, small
 * check icons and two empty slots. Each is a val on an object, so every access returns the same
 * lambda instance.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object WidgetLambdas {

    /**
     * The RowScope receiver lets these three labels fill slots typed RowScope.() -> Unit, such as
     * a Button's content.
     */
    val printLabel: @Composable RowScope.() -> Unit = {
        Text("Print")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * The icon size and the gap before the text both come from the Material button defaults.
     */
    val closeIconLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.size(ButtonDefaults.IconSpacing))
        Text("Close")
    }

    /**
     * Each check icon is fixed at 10 dp, and its content description is what accessibility
     * services read.
     */
    val hideUnchangedIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, "Hide Unchanged", modifier = Modifier.size(10.dp))
    }

    val hideUnchangedText: @Composable () -> Unit = {
        Text("hide unchanged")
    }

    val hideNotPresentIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, "Hide not present", modifier = Modifier.size(10.dp))
    }

    val hideNotPresentText: @Composable () -> Unit = {
        Text("hide not present")
    }

    val showFilePathIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, "Show file path", Modifier.size(10.dp))
    }

    val pathText: @Composable () -> Unit = {
        Text("path")
    }

    val showSheetNameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, "Show sheet name", Modifier.size(10.dp))
    }

    val nameText: @Composable () -> Unit = {
        Text("name")
    }

    /**
     * Both placeholders emit nothing, so a slot given one renders empty.
     */
    val placeholderOne: @Composable () -> Unit = {

    }

    val placeholderTwo: @Composable () -> Unit = {

    }
}
