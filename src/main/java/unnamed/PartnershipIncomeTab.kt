/*
 * Shows a screen that compares partnership income from the user's file data with HMRC's records
 * for one final declaration obligation. PartnershipIncomeTab keeps the user's display toggles in
 * remembered state, derives the control actually used from whether the records match, and hands
 * both to PartnershipIncomeContent. PartnershipIncomeContent draws the header, the obligation
 * details, a status note with an action button, any load or fetch error, and the comparison rows.
 * Printing renders the same content again with isPrint set, which adds margins and leaves out the
 * header actions and the button.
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

@Composable
fun PartnershipIncomeTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    partnershipDataModel: PartnershipIncomeComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model counts as not matching.
    val dataMatches = partnershipDataModel?.isDataMatching() ?: false
    // Initial display state; unchanged rows are shown when the records match
    var displayControl by remember {
        mutableStateOf(
            DisplayControl(
                showFilePath = false,
                showSheetName = false,
                showUnchanged = dataMatches
            )
        )
    }

    // Compare with previous data only when the records differ; matching records always show unchanged rows
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !dataMatches,
        showUnchanged = dataMatches || displayControl.showUnchanged
    )

    // The stored state only receives the user's toggles, while rendering uses the effective copy.
    // For example, if the records match and the user turns showUnchanged off, the stored value is
    // false but the effective value stays true.
    PartnershipIncomeContent(
        activeAccount = activeAccount,
        obligation = obligation,
        partnershipDataModel = partnershipDataModel,
        displayControl = effectiveDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(
                        listOf(
                            PrintUtil.renderToImage {
                                // The print copy leaves out every callback, so the defaults make
                                // the rendered image inert.
                                PartnershipIncomeContent(
                                    activeAccount = activeAccount,
                                    obligation = obligation,
                                    partnershipDataModel = partnershipDataModel,
                                    displayControl = effectiveDisplayControl.copy(isPrint = true)
                                )
                            }
                        )
                    )
                },
                onDismiss = onClose
            )
        }
    )
}
/**
 * Draws the whole comparison view from its arguments alone, apart from the scroll position, so the
 * same function serves both the live screen and the printed image.
 */
@Composable
private fun PartnershipIncomeContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    partnershipDataModel: PartnershipIncomeComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollableState = rememberScrollState()

    // These two errors are checked in this order further down, so a load error hides any HMRC
    // fetch error.
    val loadError = partnershipDataModel?.dataError
    val hmrcFetchError = partnershipDataModel?.hmrcError
    val dataMatches = partnershipDataModel?.isDataMatching() ?: false

    Column(
        modifier = Modifier.fillMaxSize()
            .then(
                if (displayControl.isPrint) {
                    // Page margins are used only when printing.
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                } else {
                    Modifier
                }
            )
    ) {
        // Header row: title, account name and header actions
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Partnership Income",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // This weighted spacer pushes the header actions to the right edge.
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // Mismatch: offer "Update HMRC Records" and note that the records need updating
            val hintText = Pair(
                "Update HMRC Records",
                "❌ HMRC records need updating"
            )
            // Match: offer "Refresh" and note that the records match
            val hintMatch=Pair(
                "Refresh" ,
                "✅ HMRC records match my file data"
            )

            // Both outcomes call the same onUpdateHMRC callback, and only the label and the note
            // differ.
            val (hintButton,hintNote)=if (dataMatches)hintMatch else hintText

            // The note and button appear only once a model has loaded without either error.
            if (loadError == null && hmrcFetchError == null && partnershipDataModel != null) {
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(hintButton) }
                }
                Text(hintNote, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Returning here leaves the composable early, so neither the table nor the spinner is
            // drawn after an error.
            if (loadError != null) {
                ErrorSection("Partnership Income data load error :", loadError)
                return
            }
            if (hmrcFetchError != null) {
                ErrorSection("Partnership Income data HMRC fetch error :", hmrcFetchError)
                return
            }
        }
        if (partnershipDataModel != null) {
            // Column header and chip toggle depend on whether the records match
            val valueHeader = if (dataMatches) "Value" else "Old Data -> New Data"
            // Only one chip toggle is offered: hideUnchanged when the records match,
            // hideNotPresent otherwise.
            DataTitleChipButtonsRow(
                listOf("Description", valueHeader, "Ref"),
                displayControl, onDisplayControlChange,
                if (dataMatches) listOf("hideUnchanged") else listOf("hideNotPresent")
            )
            // The weight makes the table take the height left below the header, so it scrolls
            // inside the view instead of growing the column.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                    .verticalScroll(scrollableState)
                ) {
                    // When there is no data on either side, a plain message replaces the table.
                    if (!partnershipDataModel.hasAnyData()) {
                        Text("No Partnership Income has been declared")
                    } else {
                        // Prepare data sections, leaving out the submittedOn entry
                        val combinedData=partnershipDataModel.hmrcIncome?.getDataEntries()
                        // A missing income object on either side becomes an empty list, so the
                        // comparison still runs with one side empty.
                        val dataEntriesHmrc = combinedData?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptyList()
                        val combinedFile=partnershipDataModel.dataIncome?.getDataEntries()
                        val dataEntriesFile = combinedFile?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptyList()

                        TitleMedium("Partnerships") // Main section title

                        // Incomes from Partnerships
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // Turning the lists into sets drops duplicate entries before the two
                            // sides are compared, and the empty first argument is passed
                            // unchanged.
                            entryComparisonRows("", dataEntriesHmrc.toSet(), dataEntriesFile.toSet(),displayControl)                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar shares the column's scroll state and sits on the box's right edge
                // across its full height.
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(scrollableState)
                )
            }
        } else {
            // The spinner shows for as long as no model has been supplied.
            CircularProgressIndicator()
        }
    }
}
