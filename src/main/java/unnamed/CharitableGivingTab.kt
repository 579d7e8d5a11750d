/*
 * Shows charitable giving figures declared in the user's file next to those fetched from HMRC for
 * one final-declaration obligation. The public tab keeps the chip-driven display settings in
 * remembered state, adjusts them according to whether the comparison reports matching data, and
 * passes them to a private content composable. The same content composable also serves the print
 * path: the print callback renders it off-screen into one image with isPrint set, which hides the
 * header actions and update button and adds page margins. The content shows account and obligation
 * details, then an error section, a progress indicator while the comparison is null, or comparison
 * rows built from HMRC and file entries.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * Full-screen tab showing Charitable Giving declared vs. fetched from HMRC.
 */
@Composable
fun charitableGivingTab(
    account: ActiveAccount,
    obligation: FinalDeclarationObligation,
    comparison: CharitableGivingComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null comparison gives false here, so a tab that is still loading is treated as not
    // matching.
    val dataMatching = comparison?.isDataMatching() == true
    // The remember call has no key, so showUnchanged takes the dataMatching value of the first
    // composition only; a later comparison does not reset the stored state.
    var displayControl by remember {
        mutableStateOf(
            DisplayControl(
                showFilePath  = false,
                showSheetName = false,
                showUnchanged = dataMatching
            )
        )
    }
    // Derived from the stored state on every composition; the stored state only changes via the chips
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !dataMatching,
        showUnchanged  = dataMatching || displayControl.showUnchanged
    )
    charitableGivingContent(
        account        = account,
        obligation     = obligation,
        comparison     = comparison,
        displayControl = effectiveDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC   = onUpdateHMRC,
        headerActions  = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(listOf(PrintUtil.renderToImage {
                        // This second composition uses the default no-op change callback, so any
                        // chip shown in the printed image cannot alter the on-screen state.
                        charitableGivingContent(
                            account    = account,
                            obligation = obligation,
                            comparison = comparison,
                            displayControl = effectiveDisplayControl.copy(isPrint = true)  // no header buttons on print
                        )
                    }))
                },
                onDismiss = onClose
            )
        }
    )
}

// ── Shared content — used by both full-screen and print path ──────────────────

@Composable
private fun charitableGivingContent(
    account:        ActiveAccount,
    obligation:     FinalDeclarationObligation,
    comparison:     CharitableGivingComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC:   () -> Unit = {},
    headerActions:  @Composable () -> Unit = {}
) {
    // The one scroll state drives both the data column and its scrollbar, which keeps the two in
    // step.
    val errorScroll  = rememberScrollState()
    val dataError      = comparison?.getDataError()
    val hmrcError      = comparison?.getHmrcError()
    val dataMatching   = comparison?.isDataMatching() == true
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (displayControl.isPrint) {
                // Margins apply only to the rendered print image, not to the on-screen tab.
                Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
            } else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Charitable Giving",
                style      = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color      = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(48.dp))
            TitleLarge(account.displayName)
            // The weighted spacer takes the remaining width, pushing the header actions to the
            // right edge.
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#",    account.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The match message and button appear only once a comparison has loaded without a data
            // or HMRC error.
            if (dataError == null && hmrcError == null && comparison != null) {
                // For example, matching data gives a "Refresh" button with the tick message, and
                // differing data gives "Update HMRC Records" with the cross message.
                val (btnText, matchMsg) = if (dataMatching)
                    "Refresh" to "✅ HMRC records match my file data"
                else
                    "Update HMRC Records" to "❌ HMRC records need updating"
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(btnText)
                    }
                }
                Text(matchMsg, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // An error replaces the rest of the tab
            dataError?.let {
                ErrorSection("Charitable Giving data load error :", it)
                // Row and let are inline, so this return leaves charitableGivingContent itself and
                // nothing below the divider is composed; the data error is checked first, so it
                // wins when both errors are present.
                return
            }
            hmrcError?.let {
                ErrorSection("Charitable Giving data HMRC fetch error :", it)
                return
            }
        }
        if (comparison == null) {
            CircularProgressIndicator()
        } else {
            // Matching data needs one value column, while differing data shows old and new values
            // together.
            val change = if (dataMatching) "Value" else "Old Data -> New Data"
            // The offered chip depends on the match state: hideUnchanged when data matches,
            // hideNotPresent otherwise.
            DataTitleChipButtonsRow(listOf("Description", change, "Ref"), displayControl, onDisplayControlChange,
                if (dataMatching) listOf("hideUnchanged") else listOf("hideNotPresent"))
            // The weight gives the box the height left below the header, so the inner column
            // scrolls within that space.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                    .verticalScroll(errorScroll)) {

                    if (!comparison.hasAnyData()) {
                        Text("No Charitable Giving have been declared")
                    } else {
                        // ── Charitable Giving ────────────────────────────────────
                        TitleMedium("Charitable Giving")
                        // A missing HMRC result yields an empty collection, and entries whose key
                        // matches submittedOn by name or alias are dropped on both sides before
                        // the rows are built.
                        val hmrcRow = comparison.getHmrcResult()?.getDataEntries()
                            ?.filter { !ValueMatcher.matchesNameOrAlias(it.key,"submittedOn") }
                            ?: emptySet()
                        val dataRow = comparison.getDataResult()?.getDataEntries()
                            ?.filter { !ValueMatcher.matchesNameOrAlias(it.key,"submittedOn") }
                            ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // The empty first argument is passed as-is, with both entry
                            // collections and the current display settings.
                            entryComparisonRows("", hmrcRow, dataRow, displayControl)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar is aligned to the right edge and shares the column's scroll state.
                VerticalScrollbar(rememberScrollbarAdapter(errorScroll),
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}
