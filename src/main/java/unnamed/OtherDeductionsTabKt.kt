/*
 * Shows a dialog tab that compares Seafarers' deduction entries held by HMRC with those read from
 * the user's file, with a button to update HMRC and a print action. OtherDeductionsTab keeps the
 * user's display choices in remembered state, overrides two flags depending on whether the data
 * matches, and passes the result to OtherDeductionsContent. For printing, the same content
 * composable is rendered a second time into an image, with isPrint set and no callbacks. The
 * content shows a spinner while the comparison model is null, an error section if either error is
 * set, and otherwise a scrollable list of entry rows.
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
fun OtherDeductionsTab(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation, otherDeductionsDataModel: OtherDeductionsComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model, which means the comparison is still loading, counts as not matching.
    val dataMatch = otherDeductionsDataModel?.isDataMatch ?: false
    // remember has no key, so the initial showUnchanged value is taken from dataMatch at first
    // composition only; later changes in the match state are handled by the copy below.
    var displayControlState by remember {
        mutableStateOf(DisplayControl(false, false, showUnchanged = dataMatch))
    }

    // This is recomputed on every recomposition: compareWithPrevious always follows the mismatch
    // state, and showUnchanged is forced on while the data matches, so the user's toggle only
    // takes effect when the data differs. For example, dataMatch true with a stored showUnchanged
    // of false yields true.
    val displayControl = displayControlState.copy(
        compareWithPrevious = !dataMatch,
        showUnchanged = dataMatch || displayControlState.showUnchanged
    )

    // The callback stores the DisplayControl chosen in the chip row, and the overrides above are
    // applied to it again on the next recomposition.
    OtherDeductionsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        otherDeductionsDataModel = otherDeductionsDataModel,
        displayControl = displayControl,
        onDisplayControlChange = { dc ->
            displayControlState = dc
        },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                {
                    // Render a print-mode copy of the content for printing
                    onPrint(listOf(PrintUtil.renderToImage {
                        // The print copy passes no callbacks, so the no-op defaults apply, and
                        // isPrint hides the header actions and the update button and adds page
                        // margins.
                        OtherDeductionsContent(
                            activeAccount = activeAccount,
                            obligation = obligation,
                            otherDeductionsDataModel = otherDeductionsDataModel,
                            displayControl = displayControl.copy(
                                isPrint = true
                            )
                        )
                    }))
                },
                onClose)
        }
    )
}

/**
 * Draws the header, the account details and the comparison list, and stops early with an error
 * section when the model carries an error.
 */
@Composable
private fun OtherDeductionsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherDeductionsDataModel: OtherDeductionsComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val vScrollState = rememberScrollState()
    val dataError = otherDeductionsDataModel?.dataError
    val hmrcError = otherDeductionsDataModel?.hmrcError
    val dataMatch = otherDeductionsDataModel?.isDataMatch ?: false
    val boxMargin = if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier
    Column(Modifier.fillMaxSize().then(boxMargin)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Seafarers' Deduction", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer pushes the header actions to the right-hand edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            if (! displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The status text and the button appear only once the model has loaded without either
            // error.
            if (dataError == null && hmrcError == null && otherDeductionsDataModel != null) {
                // The button label and the status text are chosen together. For example,
                // mismatched data gives "Update HMRC Records" and the "need updating" message.
                val (buttonText, successText) = if (dataMatch) "Refresh" to "✅ HMRC records match my file data" else "Update HMRC Records" to "❌ HMRC records need updating"
                if (! displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(buttonText) }
                }
                Text(successText, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            when {
                dataError != null -> {
                    ErrorSection("Other Deductions data load error :", dataError)
                    // This return exits the whole composable, so the spinner, the list and the
                    // scrollbar below are skipped. dataError is checked before hmrcError, so it
                    // wins when both are set.
                    return
                }
                hmrcError != null -> {
                    ErrorSection("Other Deductions data HMRC fetch error :", hmrcError)
                    return
                }
            }
        }
        if (otherDeductionsDataModel == null) {
            CircularProgressIndicator()
        } else {
            // Mismatched data needs an old-to-new column heading, while matching data shows a
            // single value.
            val rhsHeader = if (dataMatch) "Value" else "Old Data -> New Data"
            val dataTitles = listOf("Description", rhsHeader, "Ref")

            // Offer hideUnchanged when the data matches, hideNotPresent when it doesn't
            val relevantFilters = if (dataMatch) listOf("hideUnchanged") else listOf("hideNotPresent")

            DataTitleChipButtonsRow(dataTitles, displayControl, onDisplayControlChange, relevantFilters)
            // weight(1f) gives the scroll box the height left over in the column, so the scrollbar
            // beside it can fill that height.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp).verticalScroll(vScrollState)) {

                    // Check if there's any data to display
                    if (!otherDeductionsDataModel.hasAnyData()) {
                        Text("No Seafarers' Deductions have been declared")
                    } else {
                        TitleMedium("Seafarers")
                        // Standard metadata
                        if (dataMatch) {
                            // The submission time comes from HMRC and is shown only while the two
                            // sources match.
                            otherDeductionsDataModel.formattedSubmittedOn?.let { dateAndTime ->
                                SourceValueRow("Submitted On", dateAndTime, "HMRC", displayControl)
                            }
                        }

                        // Exclude submittedOn, which is shown separately
                        val hmrcOtherDeductions = otherDeductionsDataModel.hmrcOtherDeductions?.dataEntries?.filter { !it.key.matchesNameOrAlias("submittedOn") } ?: emptySet()
                        // A missing entries set becomes an empty set, so the comparison still runs
                        // when only one side has data.
                        val dataOtherDeductions = otherDeductionsDataModel.dataOtherDeductions?.dataEntries?.filter { !it.key.matchesNameOrAlias("submittedOn") } ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            entryComparisonRows("", hmrcOtherDeductions, dataOtherDeductions, displayControl)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The scrollbar shares vScrollState with the column above, which keeps the two in
                // step.
                VerticalScrollbar(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(), adapter = rememberScrollbarAdapter(vScrollState))
            }
        }
    }
}
