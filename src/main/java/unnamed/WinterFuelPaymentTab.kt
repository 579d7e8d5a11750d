/*
 * Shows a tab that compares Winter Fuel Payment charge entries from the user's file with the HMRC
 * records for one account and final declaration obligation. WinterFuelPaymentTab keeps the user's
 * display toggles in remembered state, overrides two of those flags according to whether the two
 * sides match, and passes everything to WinterFuelPaymentContent. For printing, the same content
 * function is passed to PrintUtil.renderToImage with isPrint set, which hides the buttons and
 * header actions and adds page margins, and the resulting image goes to onPrint. A data-load or
 * HMRC-fetch error stops the layout after the header, and a null model shows a spinner.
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
 * Holds the toggle state that survives recomposition and derives the flags actually shown from the
 * current match result, so the screen and the printout always use the same settings.
 */
@Composable
fun WinterFuelPaymentTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    winterFuelPaymentDataModel: WinterFuelResults?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model, which means the data is still loading, counts as not matching.
    val isMatching = winterFuelPaymentDataModel?.isMatching() ?: false
    // The remember has no key, so this initial showUnchanged value is taken only on first
    // composition; later changes to isMatching reach the screen through the copy below, not
    // through this state.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = isMatching)) }

    // Matching data always shows unchanged entries; comparison is only offered when HMRC records differ
    val currentDisplayControl = displayControl.copy(
        compareWithPrevious = !isMatching,
        showUnchanged = isMatching || displayControl.showUnchanged
    )

    // Chip changes are stored in displayControl, but the overrides are applied again on every
    // recomposition; for example, with isMatching true a stored showUnchanged of false still
    // renders as true.
    WinterFuelPaymentContent(
        activeAccount = activeAccount,
        obligation = obligation,
        winterFuelPaymentDataModel = winterFuelPaymentDataModel,
        displayControl = currentDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(
                        listOf(
                            PrintUtil.renderToImage(
                                content = {
                                    WinterFuelPaymentContent(
                                        activeAccount = activeAccount,
                                        obligation = obligation,
                                        winterFuelPaymentDataModel = winterFuelPaymentDataModel,
                                        displayControl = currentDisplayControl.copy(isPrint = true),
                                    )
                                }
                            )
                        )
                    )
                },
                onDismiss = onClose,
            )
        }
    )
}

/**
 * Draws the header, the account and obligation details with the match status, then either an
 * error, a spinner or the scrollable entry table; the callbacks default to no-ops so that the
 * print render can omit them.
 */
@Composable
private fun WinterFuelPaymentContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    winterFuelPaymentDataModel: WinterFuelResults?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    // Both errors and the match flag are read again here because the print render calls this
    // function without going through the tab.
    val error = winterFuelPaymentDataModel?.getDataError()
    val hmrcError = winterFuelPaymentDataModel?.getHmrcError()
    val isMatching = winterFuelPaymentDataModel?.isMatching() ?: false

    // Only the printed page gets the extra margins; on screen the modifier chain is left
    // unchanged.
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
                "Winter Fuel Payment Charges",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)

            // The weighted spacer takes up the free width, which pushes the header actions to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The status and button appear only when the model is loaded and neither fetch failed,
            // so the status text never claims a match based on partial data.
            if (error == null && hmrcError == null && winterFuelPaymentDataModel != null) {
                val (buttonText, statusText) = if (isMatching)
                    "Refresh" to "✅ HMRC records match my file data"
                else
                    "Update HMRC Records" to "❌ HMRC records need updating"

                // In print mode the button is left out but the status text stays, so the page
                // still records whether the records matched.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = onUpdateHMRC) {
                        Text(buttonText)
                    }
                }
                Text(
                    statusText,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The return exits the whole composable, so nothing below the divider is composed; a
            // data-load error takes precedence over an HMRC error when both are present.
            if (error != null) {
                ErrorSection("Winter Fuel Payment data load error :", error)
                return
            } else if (hmrcError != null) {
                ErrorSection("Winter Fuel Payment data HMRC fetch error :", hmrcError)
                return
            }
        }

        // A null model means the data has not arrived yet, so only a progress indicator is shown.
        if (winterFuelPaymentDataModel == null) {
            CircularProgressIndicator()
        } else {

            // When the sides match there is a single value column; otherwise the middle column
            // shows each old value with its new value.
            val headers = listOf("Description", if (isMatching) "Value" else "Old Data -> New Data", "Ref")
            // Only one chip is offered: hiding unchanged rows when the sides match, or hiding
            // absent rows when they differ.
            DataTitleChipButtonsRow(
                headers,
                displayControl,
                onDisplayControlChange,
                if (isMatching) listOf("hideUnchanged") else listOf("hideNotPresent")
            )
            // The weight gives this box the remaining height of the column, so the list scrolls
            // inside it and the scrollbar spans its full height.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier
                        .padding(start = 16.0.dp, top = 0.dp, end = 16.0.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    if (!winterFuelPaymentDataModel.hasAnyData()) {
                        Text("No Winter Fuel Payment Charges have been declared")
                    } else {
                        TitleMedium("Winter Fuel Payment Charges")
                        // Submission metadata is shown separately, not among the compared entries
                        val newEntries = winterFuelPaymentDataModel.getDataSubmission()?.getDataEntries()?.filter{ entry -> !listOf("submittedOn", "source")
                                .any { ValueMatcher.matchesNameOrAlias(entry.key, it) }} ?: emptySet()
                        // The same metadata filter is applied to the HMRC side; a missing
                        // submission on either side becomes an empty set rather than null.
                        val hmrcEntries = winterFuelPaymentDataModel.getHmrcSubmission()?.getDataEntries()?.filter { entry -> !listOf("submittedOn", "source")
                            .any { ValueMatcher.matchesNameOrAlias(entry.key, it) }} ?: emptySet()

                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // The HMRC submission date and source are listed only when no
                            // comparison is made, which here means the records match.
                            if (!displayControl.compareWithPrevious) {
                                winterFuelPaymentDataModel.getHmrcSubmission()?.getSubmittedOn()?.let { submittedOn ->
                                    SourceValueRow("Submitted On", DateFormatter.formatDate(submittedOn), "HMRC", displayControl)
                                }
                                winterFuelPaymentDataModel.getHmrcSubmission()?.getSource()?.let { source ->
                                    SourceValueRow("Source", source, "HMRC", displayControl)
                                }
                            }
                            // The HMRC entries are passed before the file entries, in line with
                            // the "Old Data -> New Data" header order.
                            entryComparisonRows(
                                "",
                                hmrcEntries,
                                newEntries,
                                displayControl
                            )
                        }
                    }
                    // This bottom spacer keeps the last row clear of the scroll area's lower edge.
                    Spacer(modifier = Modifier.Companion.height(16.0.dp))
                }

                // The scrollbar shares scrollState with the column, so dragging either one moves
                // the other.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.Companion
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}
