/*
 * Shows one account's Marriage Allowance claim against a final declaration obligation, both in the
 * live tab and in a printed copy. MarriageAllowanceTab draws MarriageAllowanceContent with header
 * actions whose print action draws the same content again with isPrint set, so the two share one
 * layout. The content branches on the MarriageAllowanceResult: a null result shows a progress
 * indicator, and a data error stops drawing after the header. Otherwise any submit error or
 * message appears above the claim's entries.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * The Marriage Allowance section: HMRC keeps no copy to compare with, so the tab shows the claim read
 * from the file and, once it has been sent, HMRC's answer (an active claim already held counts as done).
 */
@Composable
fun MarriageAllowanceTab(activeAccount: ActiveAccount,
                         obligation: FinalDeclarationObligation,
                         marriageAllowanceDataModel: MarriageAllowanceResult?,
                         onUpdateHMRC: () -> Unit,
                         onPrint: (List<java.awt.image.BufferedImage>) -> Unit,
                         onClose: () -> Unit
) {
    // File path and sheet name stay hidden in the print copy too, since it reuses this value
    // through copy.
    val displayControl = DisplayControl(showFilePath = false, showSheetName = false)
    MarriageAllowanceContent(activeAccount, obligation, marriageAllowanceDataModel, displayControl, onUpdateHMRC) {
        DialogHeaderActions({
            // The print copy is rendered to an image with no header actions and a no-op submit
            // callback, since the defaults leave both empty. It is then passed on as a one-image
            // list.
            val img = PrintUtil.renderToImage {
                MarriageAllowanceContent(activeAccount, obligation, marriageAllowanceDataModel, displayControl.copy(isPrint = true))
            }
            onPrint(listOf(img))
        }, onClose)
    }
}

@Composable
private fun MarriageAllowanceContent(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    mr: MarriageAllowanceResult?, displayControl: DisplayControl,
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}) {

    val vsState = rememberScrollState()
    val errorData = mr?.dataError

    // Printing adds page margins; on screen the column fills its space without them.
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Marriage Allowance", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer pushes the header actions to the right edge; the print copy
            // leaves them out.
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // A claim is offered only when the file holds one and it has not been answered yet.
            if (errorData == null && mr != null && mr.hasMarriageData) {
                // isActiveClaimRule hides the button as well, and the print copy never shows it.
                if (!displayControl.isPrint && mr.submitMessage == null && !mr.isActiveClaimRule) {
                    Spacer(Modifier.width(48.dp))
                    Button({ onUpdateHMRC() }) { MarriageAllowanceTabSingletons.submitClaimLabel(this) }
                }
                // Only isMatched decides this status line, whether or not the button is shown.
                Text(if (mr.isMatched) "✅ Claim made with HMRC" else "❌ Claim not yet made", Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        // A load error returns right after the divider, so no submit result, progress indicator or
        // entries are drawn below it.
        if (errorData != null) {
            ErrorSection("Marriage Allowance data load error :", errorData)
            return
        }
        // A submit error and a submit message can both show, with the error first.
        mr?.submitError?.let { ErrorSection("Marriage Allowance claim HMRC error :", it) }
        mr?.submitMessage?.let { Text(it, Modifier.padding(start = 16.dp, bottom = 16.dp)) }

        // A null result means the data is still loading.
        if (mr == null) CircularProgressIndicator()
        else Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 2.dp).verticalScroll(vsState)) {
                val entries = mr.data?.entries
                // Null entries and an empty list both read as no claim in the file.
                if (entries.isNullOrEmpty()) Text("No Marriage Allowance claim is in the file")
                else {
                    TitleMedium("Marriage Allowance claim")
                    Column(Modifier.padding(start = 16.dp)) {
                        entryComparisonRows("", entries, null, displayControl)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            // The scrollbar shares vsState with the column, so it follows and drives the same
            // scroll position.
            VerticalScrollbar(rememberScrollbarAdapter(vsState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}
