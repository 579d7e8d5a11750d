/*
 * Shows the Other Reliefs dialog for one account and final declaration obligation, comparing the
 * reliefs held in the local file with those fetched from HMRC. OtherReliefsTab owns the user's
 * display toggles, overrides the comparison flags from the result's isSubmissionMatching value,
 * and hands everything to OtherReliefsContent. The same content composable draws both the live
 * screen and the print image, with isPrint hiding the buttons and adding page margins. The content
 * ends in one of three states: an error message, a progress indicator while the result is null, or
 * the filtered relief rows under a match banner and update button.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

@Composable
fun OtherReliefsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherReliefsDataModel: OtherReliefsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null result, as before loading finishes, counts as not matching, so the screen starts in
    // comparison mode.
    val previousMatch = otherReliefsDataModel?.isSubmissionMatching ?: false
    // remember has no keys, so the initial showUnchanged comes from the result present at first
    // composition and afterwards changes only through onDisplayControlChange.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = previousMatch)) }

    // Comparison mode follows the record status; matching records always show unchanged values
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !previousMatch,
        showUnchanged = previousMatch || displayControl.showUnchanged
    )

    // The callback stores the raw toggles while the overrides above are reapplied on every
    // recomposition, so comparison cannot be switched off on a mismatching record and unchanged
    // values cannot be hidden on a matching one.
    OtherReliefsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        otherReliefsDataModel = otherReliefsDataModel,
        displayControl = effectiveDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = { onPrint(listOf(PrintUtil.renderToImage {
                    // Printing composes a second copy with no header actions or callbacks, using
                    // the current effective toggles plus isPrint, and passes the single rendered
                    // image to onPrint as a one-element list.
                    OtherReliefsContent(activeAccount, obligation, otherReliefsDataModel, effectiveDisplayControl.copy(isPrint = true))
                })) },
                onDismiss = onClose
            )
        }
    )
}

@Composable
private fun OtherReliefsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherReliefsDataModel: OtherReliefsResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    val otherReliefsError = otherReliefsDataModel?.otherReliefsError
    val hmrcReliefsError = otherReliefsDataModel?.hmrcReliefsError
    // Derived again here because the print copy calls this composable directly without passing
    // through OtherReliefsTab.
    val previousMatch = otherReliefsDataModel?.isSubmissionMatching ?: false

    // Margins are added only when rendering the print image; on screen the column fills the dialog
    // with no padding.
    Column(modifier = Modifier.fillMaxSize().then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Other Reliefs",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes the free width, pushing the header actions to the right
            // edge.
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The banner and button appear only once a result has loaded without either error; for
            // example a result with hmrcReliefsError set shows neither.
            if (otherReliefsError == null && hmrcReliefsError == null && otherReliefsDataModel != null) {
                val (buttonText, matchText) = if (previousMatch) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                // Print output keeps the banner text but leaves out the clickable button.
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = onUpdateHMRC) {
                        Text(buttonText)
                    }
                }
                Text(matchText, modifier = Modifier.padding(start = 16.dp))
            }

        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An error replaces the rest of the content
            otherReliefsError?.let {
                // return is non-local through the inline Row and let lambdas, so it leaves
                // OtherReliefsContent entirely and skips the spinner and data rows; the local load
                // error is checked before the HMRC fetch error, so only one message shows.
                ErrorSection("Others Reliefs data load error :", it)
                return
            }
            hmrcReliefsError?.let {
                ErrorSection("Other Reliefs data HMRC fetch error :", it)
                return
            }
        }
        // A null result with no errors means the data is still loading.
        if (otherReliefsDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The column header and chip filter follow the match state: a matching record offers
            // hideUnchanged, a mismatching one hideNotPresent.
            val valueColumnLabel = if (previousMatch) "Value" else "Old Data -> New Data"
            DataTitleChipButtonsRow(
                listOf("Description", valueColumnLabel, "Ref"),
                displayControl,
                onDisplayControlChange,
                if (previousMatch) listOf("hideUnchanged") else listOf("hideNotPresent")
            )
            // The weight gives the scrolling area all the height left below the header rows, so
            // only the relief list scrolls.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    if (!otherReliefsDataModel.hasAnyData) {
                        Text("No Other Reliefs have been declared")
                    } else {
                        TitleMedium("Other Reliefs")
                        // Keys that ValueMatcher.matchesNameOrAlias pairs with submittedOn are
                        // dropped from both sides so the submission timestamp never appears as a
                        // relief row; a missing map becomes an empty set.
                        val hmrcEntries = otherReliefsDataModel.hmrcReliefs?.entries?.filterNot { ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptySet()
                        val localEntries = otherReliefsDataModel.otherReliefs?.entries?.filterNot { ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // HMRC entries go in as entriesG and local file entries as entriesH,
                            // with an empty indent at the top level.
                            entryComparisonRows(
                                indent = "",
                                entriesG = hmrcEntries,
                                entriesH = localEntries,
                                displayControl = displayControl
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The scrollbar shares scrollState with the column so both follow the same scroll
                // offset.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }

        }
    }
}
