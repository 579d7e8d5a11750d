/*
 * Provides one composable lambda with a ColumnScope receiver that shows a "No messages"
 * placeholder in the dialog.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp

/**
 * Contained composable lambdas for HmrcAssistDialog.
 *
 * These provide the content for dialog elements.
 */
internal object HmrcAssistDialogLambdas {

    /**
     * Drawn as italic 14 sp text in the theme's onSurfaceVariant colour, so it reads as muted
     * placeholder text and follows the active MaterialTheme.
     */
    val noMessagesLambda: @Composable ColumnScope.() -> Unit = {
        Text(
            "No messages",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontStyle = FontStyle.Italic
        )
    }
}
