/*
 * Shows a set of app messages together in one dialog. The messages are joined into a single
 * Markdown string, and the title and icon come from the most severe severity present. Both go to
 * showAppDialog at a fixed 900 by 400 dp size. The body parses that string as Markdown and draws
 * it in a selectable, scrolling column, with a scrollbar that shares the column's ScrollState.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

@Composable
fun DisplayAlertMessages(
    alertMessages: SnapshotStateSet<AppMessage>,
    onDismiss: () -> Unit
) {
    // Newlines are doubled so that line breaks survive the Markdown rendering
    val alertMessage = buildString {
        // Each message is followed by a blank line, so messages become separate paragraphs; for
        // example, "a\nb" is appended as "a\n\nb\n\n". The order follows the set's iteration
        // order.
        alertMessages.forEach {
            append(it.message.replace("\n", "\n\n"))
            append('\n')
            append('\n')
        }
    }
    // Both values are declared without an initializer, and every branch below assigns both, which
    // satisfies Kotlin's definite-assignment check.
    val titleText: String
    val headerIcon: ImageVector
    // The branches are checked in priority order, so ERROR wins over WARN: a set holding one WARN
    // and one ERROR gets the error title. An empty set falls through to the information title with
    // an empty body.
    when {
        alertMessages.any { it.severity == AppMessage.Severity.ERROR } -> {
            titleText = stringResource(Res.string.error)
            headerIcon = Icons.Default.Error
        }
        alertMessages.any { it.severity == AppMessage.Severity.WARN } -> {
            titleText = stringResource(Res.string.warning)
            headerIcon = Icons.Default.Warning
        }
        else -> {
            titleText = stringResource(Res.string.information)
            headerIcon = Icons.Default.Info
        }
    }

    showAppDialog(
        title = titleText,
        titleContent = { AlertHeaderRow(headerIcon, titleText) },
        width = 900.dp,
        height = 400.dp,
        onDismiss = onDismiss,
        content = { AlertMessageBody(alertMessage) },
    )
}

@Composable
private fun AlertHeaderRow(icon: ImageVector, title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description reuses the title text, so accessibility services announce the
        // severity.
        Icon(
            imageVector = icon,
            contentDescription = title,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge
        )
    }
}


@Composable
private fun AlertLinkContent(document: MarkdownDocument, scope: MarkdownBlockScope) {
    // Rendering is handed to the render call on the scope that MarkdownText passes into its
    // content lambda.
    scope.render(document)
}


@Composable
private fun AlertScrollableText(state: ScrollState, alertMessageContent: String) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(state),
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.Start
        ) {
            // The joined text is parsed here, inside the scrolling column's content, and the
            // resulting document is captured by the lambda below.
            val parser = MarkdownParser()
            val md = parser.parse(alertMessageContent)
            // The theme changes only the link span style, coloring links with the primary color.
            MarkdownText(
                theme = MarkdownTheme(
                    spanStyles = MarkdownSpanStyles(
                        linkStyles = TextLinkStyles(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.primary
                            )
                        )
                    )
                ),
                content = { scope ->
                    AlertLinkContent(md, scope)
                }
            )
        }
        // The scrollbar is drawn over the Box's right edge at full height. It is driven by the
        // same state as the column, so it moves with the column's scroll.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(16.dp)
                .fillMaxHeight()
        )
    }
}

@Composable
private fun AlertMessageBody(alertMessageContent: String) {
    // The scroll state is remembered here, outside the selection container, so both the column and
    // the scrollbar read one state that survives recomposition.
    val scrState = rememberScrollState()
    // Wrapping the text lets users select and copy the message text.
    SelectionContainer {
        AlertScrollableText(scrState, alertMessageContent)
    }
}
