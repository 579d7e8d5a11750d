/*
 * Shows an info message in a scrollable dialog: its markdown body is parsed and rendered with
 * links in the theme's primary colour, followed by a "Don't show again" checkbox. When the dialog
 * is dismissed, the caller's callback gets the message id if the box was ticked, otherwise -1. A
 * scrollbar sits over the right edge and shares the column's scroll state.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import uk.co.norviria.InfoMessage

@Composable
fun InfoMessageDialog(message: InfoMessage, onDismiss: (Int) -> Unit) {
    // Keyed on message, so showing a different message resets the box to unticked.
    var checked by remember(message) { mutableStateOf(false) }
    // Reads checked at dismissal time; for example, message id 7 ticked gives onDismiss(7),
    // unticked gives onDismiss(-1).
    fun notifyDismissed() { onDismiss(if (checked) message.id else -1) }
    showAppDialog(message.title, onDismiss = ::notifyDismissed, width = 800.dp, height = 500.dp) {
        val scrollState = rememberScrollState()
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxHeight().padding(start = 30.dp, end = 16.dp).verticalScroll(scrollState),
                verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                // Turns each literal backslash-n pair into a real newline before parsing, so
                // escaped line breaks in the stored text become markdown line breaks.
                val document = message.markdown.replace("\\n", "\n").let { MarkdownParser().parse(it) }
                MarkdownText(theme = MarkdownTheme(
                    spanStyles = MarkdownSpanStyles(linkStyles = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary)))
                )) { scope -> scope.render(document) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Don't show again")
                    Spacer(Modifier.width(12.dp))
                    // Flips the current state rather than using the passed value, which gives the
                    // same result for a two-state box.
                    Checkbox(checked = checked, onCheckedChange = { checked = !checked })
                }
            }
            // Uses the same scrollState as the column, so the thumb follows the content; it is
            // 16dp wide, matching the column's end padding so text stays clear of it.
            VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).width(16.dp).fillMaxHeight())
        }
    }
}
