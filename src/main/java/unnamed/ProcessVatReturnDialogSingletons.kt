package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ProcessVatReturnDialogSingletons {
    // Placeholder content that draws nothing
    val emptyContent: @Composable () -> Unit = {
    }

    // Placeholder content that draws nothing
    val emptyDialogContent: @Composable () -> Unit = {
    }

    /**
     * Only this member takes RowScope; the two placeholders have no receiver.
     */
    val sendToHmrcLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Send to HMRC",
        )
    }
}
