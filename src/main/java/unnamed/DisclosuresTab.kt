/*
 * Shows the disclosures for one account and obligation, comparing what HMRC holds with the local
 * file data. DisclosuresTab keeps the user's display settings in remembered state and overrides
 * some of them depending on whether the two sides match. It then passes everything to
 * DisclosuresContent, which lays out the header, account details, status action, errors and the
 * comparison table. Printing renders DisclosuresContent a second time into an image with isPrint
 * set, which hides buttons and header actions and adds page margins.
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
 * Entry point for the tab; onUpdateHMRC, onPrint and onClose are only invoked from controls built
 * here or in DisclosuresContent, never during composition.
 */
@Composable
fun DisclosuresTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    disclosuresDataModel: DisclosuresResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit,
) {
    // A null model means the data has not arrived yet, and it is treated as not matching.
    val isComplete = disclosuresDataModel?.isMatching() ?: false
    // remember has no key, so isComplete is read only on the first composition; later changes in
    // matching are handled by the copy below, not by resetting this state.
    var displayControlState by remember {
        mutableStateOf(DisplayControl(false, false, showUnchanged = isComplete))
    }
    // When the sides match, comparison is switched off and unchanged rows are always shown. When
    // they differ, the stored showUnchanged choice is used. For example, with stored
    // showUnchanged=false, a matching model shows true, and a non-matching model shows false.
    val displayControl = displayControlState.copy(
        compareWithPrevious = !isComplete,
        showUnchanged = isComplete || displayControlState.showUnchanged,
    )

    // Receiver lambda: whatever DisplayControl it is called on replaces the stored state
    // wholesale. remember keeps the same lambda instance across recompositions.
    val onDisplayControlChange = remember<DisplayControl.() -> Unit> { { displayControlState = this } }
    DisclosuresContent(
        activeAccount, obligation, disclosuresDataModel,
        displayControl,
        onDisplayControlChange,
        onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint.invoke(
                        listOf(
                            PrintUtil.renderToImage {
                                // The print copy gets no callbacks, so the defaults are no-ops. It
                                // uses the same derived displayControl, so the on-screen filters
                                // also apply to the image.
                                DisclosuresContent(
                                    activeAccount, obligation,
                                    disclosuresDataModel,
                                    displayControl = displayControl.copy(isPrint = true),
                                )
                            }
                        )
                    )
                },
                onDismiss = onClose,
            )
        }
    )
}

@Composable
private fun DisclosuresContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    disclosuresDataModel: DisclosuresResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: DisplayControl.() -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    // Both errors are null while the model is null.
    val dataError = disclosuresDataModel?.getDataError()
    val hmrcError = disclosuresDataModel?.getHmrcError()
    val isComplete = disclosuresDataModel?.isMatching() ?: false

    // Print mode adds page margins, since the image has no dialog chrome around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (displayControl.isPrint)
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                else
                    Modifier
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Disclosures",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer pushes the header actions to the right edge.
            Spacer(modifier = Modifier.weight(1.0f))
            if (!displayControl.isPrint) headerActions.invoke()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 400.dp),
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
                // The Submitted row appears only when the model reports a submission value.
                disclosuresDataModel?.getSubmittedOn()?.also { LabelledValue("Submitted", it) }
            }
            // The status button and notice appear only once data loaded without either error.
            if (dataError == null &&
                hmrcError == null &&
                disclosuresDataModel != null
            ) {
                val (staleButtonText, staleNoticeText) = if (isComplete) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                // Print hides the button but keeps the match notice.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(staleButtonText)
                    }
                }
                Text(staleNoticeText, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        // Row is inline, so return leaves DisclosuresContent entirely. Neither the spinner nor the
        // table is composed. A data load error takes precedence over an HMRC fetch error.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An error replaces the rest of the content
            dataError?.let {
                ErrorSection("Disclosures data load error :", it)
                return
            }
            hmrcError?.let {
                ErrorSection("Disclosures data HMRC fetch error :", it)
                return
            }
        }
        // Reached with a null model only while loading, which shows the spinner.
        if (disclosuresDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The second column shows a single value when matching, and old-to-new pairs
            // otherwise.
            val col2Heading =
                if (isComplete) "Value" else "Old Data -> New Data"
            DataTitleChipButtonsRow(
                listOf(
                    "Description",
                    col2Heading,
                    "Ref",
                ),
                displayControl,
                onDisplayControlChange,
                if (isComplete) listOf("hideUnchanged") else listOf("hideNotPresent"),
            )
            // weight(1f) gives the scroll area the height left under the header rows, so only the
            // table scrolls.
            Box(modifier = Modifier.weight(1.0f)) {
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    if (!disclosuresDataModel.hasNoData()) {
                        Text("No Disclosures have been declared")
                    } else {
                        TitleMedium("Tax Avoidance Schemes and Voluntary Class 2 NICs")
                        // Entries whose key matches submittedOn, by name or alias, are dropped
                        // from both sides. A missing disclosures block on either side becomes
                        // empty, so the comparison still runs.
                        val hmrcDataMap = disclosuresDataModel.getHmrcDisclosures()
                            ?.dataEntries
                            ?.filterNot { dataEntry ->
                                dataEntry.key.matchesNameOrAlias(
                                    "submittedOn"
                                )
                            }
                            ?: emptySet()
                        val modelDataMap = disclosuresDataModel.getDataDisclosures()
                            ?.dataEntries
                            ?.filterNot { dataEntry -> dataEntry.key.matchesNameOrAlias("submittedOn") }
                            ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            entryComparisonRows(
                                "",
                                hmrcDataMap,
                                modelDataMap,
                                displayControl
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The scrollbar shares scrollState with the column so its thumb follows the
                // table's position.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }
}
