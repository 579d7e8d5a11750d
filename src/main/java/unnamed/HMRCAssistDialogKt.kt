/*
 * Shows the HMRC Assist messages for one calculation in an app dialog. The list starts with a
 * header card, then shows one card per message, or a single "No messages" card.
 * AssistDialogContent draws the list in two places: on screen, and when Print is pressed. For
 * printing, buildDialogContent renders it to an image with a PrintControl and passes that image to
 * onPrint. HMRCAssistMessageCard draws each message: title, body, an optional recommended action
 * and optional guidance links that open in the system browser.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI

import uk.co.norviria.pcmtd.data.HMRCAssist
import uk.co.norviria.pcmtd.data.HMRCAssist.Message
import uk.co.norviria.pcmtd.data.TaxCalculations.Calculation

/**
 * HMRC Assist Dialog.
 *
 * Buttons: Print, OK
 *
 * Displays the list of messages returned by HMRC Assist for a
 * specific calculation, in the order they were received.
 */
@Composable
fun HMRCAssistDialog(
    activeAccount: ActiveAccount,
    calcAssist: Pair<Calculation, HMRCAssist>,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
){

    // The content lambda passes no PrintControl, so on screen the list gets only its fixed
    // padding. The Print action rebuilds the content from the same account and calculation pair
    // each time it is pressed.
    showAppDialog(
        title    = "HMRC Assist — ${activeAccount.taxYear}",
        width    = 1000.dp,
        height   = 800.dp,
        onDismiss  = onDismiss,
        actions = {
            DialogHeaderActions(onPrint = {
                buildDialogContent(
                    onPrint = onPrint, activeAccount = activeAccount, calcAssist = calcAssist
                )
            }, onDismiss = onDismiss)
        }
    ) { AssistDialogContent(activeAccount, calcAssist) }
}

/**
 * A non-null printControl adds its four margins as extra padding on top of the fixed padding. It
 * is also passed to each SectionCard.
 */
@Composable
private fun AssistDialogContent(activeAccount: ActiveAccount, calcAssist: Pair<Calculation, HMRCAssist>, printControl: PrintControl? = null) {

    // The first element of the pair is the calculation, used only for its timestamp in the header.
    // The second is the Assist result that supplies the messages.
    val (calc, assist) = calcAssist
    val state = rememberLazyListState()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The extra 12.dp of end padding keeps the list clear of the scrollbar, which sits over
        // the right edge of the same Box.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(end = 12.dp)
                .padding(8.dp).then(
                    if (printControl != null) Modifier.padding(
                        start  = printControl.leftMargin,
                        top    = printControl.topMargin,
                        end    = printControl.rightMargin,
                        bottom = printControl.bottomMargin
                    ) else Modifier),
            state = state,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) { populateMessages(assist, printControl, activeAccount, calc, this) }

        // The scrollbar shares the list's state, so it tracks and drives the LazyColumn's scroll
        // position.
        VerticalScrollbar(
            adapter  = rememberScrollbarAdapter(state),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        )
    }
}

/**
 * Produces the print output. The list handed to onPrint always holds exactly one image, rendered
 * from the same composable the dialog shows.
 */
private fun buildDialogContent(
    onPrint: (List<BufferedImage>) -> Unit,
    activeAccount: ActiveAccount,
    calcAssist: Pair<Calculation, HMRCAssist>
) {
    val printControl = PrintControl(60.dp)
    val contents = buildList {
        // Passing printControl here is the only difference from the on-screen content. Its margins
        // become padding inside the rendered image.
        add(PrintUtil.renderToImage { AssistDialogContent(activeAccount, calcAssist, printControl) })
    }
    onPrint(contents)
}

/**
 * The title, divider and body always appear. The action and link sections appear only when the
 * message supplies them.
 */
@Composable
private fun HMRCAssistMessageCard(message: Message) {

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

        Text(
            text = message.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        Text(
            text = message.body,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
        )

        // A null action leaves out the whole "Recommended Action" block, heading included.
        message.action?.let { action ->
            Column {
                Text(
                    text = "Recommended Action",
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = action,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                )
            }
        }

        // A null link list and an empty one are treated alike: takeIf turns an empty list into
        // null, so no "Further Guidance" heading is drawn over nothing.
        message.links?.takeIf { it.isNotEmpty() }?.let { links ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Further Guidance",
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.SemiBold
                )
                links.forEach { link ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = "•", color = MaterialTheme.colorScheme.primary)
                        Column {

                            // Only the link title is clickable. The annotation's tag holds the
                            // URL, but the click handler reads link.url directly.
                            val annotatedString = buildAnnotatedString {
                                withLink(
                                    LinkAnnotation.Clickable(
                                        tag = link.url,
                                        styles = TextLinkStyles(
                                            style = SpanStyle(
                                                color = MaterialTheme.colorScheme.primary,
                                                textDecoration = TextDecoration.Underline
                                            )

                                        ),
                                        linkInteractionListener = remember(this, link) {
                                            // Opens the URL with the desktop's default browser.
                                            // runCatching absorbs any exception, for example a
                                            // malformed URI or an unsupported desktop action, so a
                                            // failed click does nothing.
                                            LinkInteractionListener { annotation ->
                                                runCatching {
                                                    Desktop.getDesktop().browse(URI(link.url))
                                                }
                                            }
                                        }
                                    )
                                ) {
                                    append(link.title)
                                }
                            }
                            Text(
                                text = annotatedString,
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                fontSize = 16.sp,
                            )
                            // The raw URL is printed under the title as plain text, so the address
                            // can be read without clicking.
                            Text(
                                text = link.url,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Always adds the header item first, then either the message items or one fallback item.
 */
private fun populateMessages(
    assist: HMRCAssist, printControl: PrintControl?, activeAccount: ActiveAccount, calc: Calculation, listScope: LazyListScope
) {
    listScope.item {
        SectionCard(printControl) {
            SectionHeader("HMRC Assist Report")
            // The line combines the account's display name, the NINO and tax year from the Assist
            // result, and the formatted calculation timestamp.
            TitleMedium("${activeAccount.displayName} (${assist.nino}) ${assist.taxYear} for calculation ${DateFormatter.formatDate(calc.calculationTimestamp)}")
        }
    }
    // With three messages, the cards are headed "Message 1 of 3" to "Message 3 of 3", because the
    // index starts at zero. The let block yields Unit, which is not null, so the elvis fallback
    // runs only when messages is null or empty.
    assist.messages?.takeIf { it.isNotEmpty() }?.let { messages ->
        listScope.itemsIndexed(messages) { i, message ->
            SectionCard(printControl) {
                SectionHeader("Message ${i + 1} of ${messages.size}")
                HMRCAssistMessageCard(message)
            }
        }
    }?: listScope.item { SectionCard(printControl, { TitleLarge("No messages") }) }
}
