/*
 * Shows a Construction Industry Scheme (CIS) deductions screen for one account and obligation,
 * comparing the file data with HMRC records and printing the same view. CISDeductionsTab keeps the
 * user's display filters and derives the effective DisplayControl from the comparison model. It
 * passes that DisplayControl to CISDeductionsContent for the screen, and again with isPrint set
 * for the printed image. CISDeductionsContent shows an error, a progress indicator or the data,
 * depending on what the model reports. It lists records to delete, create and update, and, when
 * the model holds only edit keys, the HMRC totals and per-contractor periods.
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
fun CISDeductionsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    cisDeductionsDataModel: CisDeductionsComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // Remembered without a key, so the initial showUnchanged is taken from the first model passed;
    // a null model at that point starts it as false.
    var displayControlState by remember {
        mutableStateOf(
            DisplayControl(
                false,
                false,
                showUnchanged = cisDeductionsDataModel?.hasOnlyEditKeys() ?: false
            )
        )
    }
    // Recomputed on every recomposition so the model always wins over stored state: with only edit
    // keys, comparison is off and unchanged rows are forced visible; otherwise comparison is on
    // and showUnchanged follows the user's choice.
    val displayControl = displayControlState.copy(
        compareWithPrevious = !(cisDeductionsDataModel?.hasOnlyEditKeys() ?: false),
        showUnchanged = (cisDeductionsDataModel?.hasOnlyEditKeys() ?: false) || displayControlState.showUnchanged
    )
    CISDeductionsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        cisDeductionsDataModel = cisDeductionsDataModel,
        displayControl = displayControl,
        onDisplayControlChange = { displayControlState = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(listOf(PrintUtil.renderToImage {
                        // The print copy uses the default no-op callbacks and isPrint = true, so
                        // the header actions and the update button are left out of the image.
                        CISDeductionsContent(
                            activeAccount,
                            obligation,
                            cisDeductionsDataModel,
                            displayControl.copy(isPrint = true)
                        )
                    }))
                },
                onDismiss = onClose
            )
        }
    )
}

/**
 * The callback parameters have no-op defaults so the print path can call this without wiring any
 * interaction.
 */
@Composable
private fun CISDeductionsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    cisDeductionsDataModel: CisDeductionsComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    // Both error checks come first: if either is non-null, the status button and all data below
    // the divider are not shown.
    val showHmrcError = cisDeductionsDataModel?.getDataError()
    val showNoHmrcRecords = cisDeductionsDataModel?.getHmrcError()
    // The button and status text appear only when the model is loaded and neither error is set.
    val showUpdateHmrcRecords = showHmrcError == null && showNoHmrcRecords == null && cisDeductionsDataModel != null
    // Example: a loaded model with no errors where hasOnlyEditKeys() is true gives needsUpdate
    // false, so the screen shows "Refresh" and the matching-records message.
    val needsUpdate = showUpdateHmrcRecords && !(cisDeductionsDataModel?.hasOnlyEditKeys() ?: false)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "CIS Deductions",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer pushes the header actions to the far right of the row.
            Spacer(modifier = Modifier.weight(1f))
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
            if (showUpdateHmrcRecords) {
                val (buttonText, statusText) = if (needsUpdate) {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                } else {
                    "Refresh" to "✅ HMRC records match my file data"
                }
                // In print the status text stays, but the button is dropped because it cannot be
                // clicked.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(buttonText) }
                }
                Text(text = statusText, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showHmrcError != null) {
                ErrorSection("CIS Deductions data load error :", showHmrcError)
                // This return leaves the whole composable, not just the Row, so nothing further is
                // emitted, including the scrollbar.
                return
            }
            if (showNoHmrcRecords != null) {
                ErrorSection("CIS Deductions data HMRC fetch error :", showNoHmrcRecords)
                return
            }
        }
        // A null model is treated as still loading; return@Column skips everything after the
        // spinner.
        if (cisDeductionsDataModel == null) {
            CircularProgressIndicator()
            return@Column
        }
        // The same flag switches the middle column heading and the filter chip offered, so the
        // header matches what the rows below show.
        val showValueOnly = cisDeductionsDataModel.hasOnlyEditKeys()
        val ruleRight = if (showValueOnly) "Value" else "Old Data -> New Data"
        val filterOptions = if (showValueOnly) listOf("hideUnchanged") else listOf("hideNotPresent")
        DataTitleChipButtonsRow(
            listOf("Description", ruleRight, "Ref"),
            displayControl,
            onDisplayControlChange,
            filterOptions
        )
        // The weight gives the scrolling list whatever height remains below the fixed header rows,
        // and the Box lets the scrollbar overlay it.
        Box(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                    .verticalScroll(scrollState)
            ) {
                // This return@Column leaves only the inner scrolling Column, so the scrollbar is
                // still drawn below.
                if (!cisDeductionsDataModel.hasAnyData()) {
                    Text("No CIS Deductions have been declared")
                    return@Column
                }
                // Each getter is called twice, once for the emptiness check and once for
                // iteration, so a section and its title appear only when the list has entries.
                if (cisDeductionsDataModel.getDeleted().isNotEmpty()) {
                    TitleMedium("CIS Deduction Records for Delete")
                    Column(modifier = Modifier.padding(16.dp).widthIn(max = 600.dp)) {
                        cisDeductionsDataModel.getDeleted().forEach { rec ->
                            Spacer(Modifier.height(8.dp))
                            LabelledValue("${rec.contractorName} ${rec.employerRef} for ${rec.dateRange}", "-> Delete")
                        }
                    }
                }
                if (cisDeductionsDataModel.getAdded().isNotEmpty()) {
                    TitleMedium("CIS Deduction Records for Creation")
                    Column(modifier = Modifier.padding(16.dp).widthIn(max = 600.dp)) {
                        cisDeductionsDataModel.getAdded().forEach { rec ->
                            Spacer(Modifier.height(8.dp))
                            LabelledValue("${rec.contractorName} ${rec.employerRef} for ${rec.dateRange}", "-> Create")
                        }
                    }
                }
                if (cisDeductionsDataModel.getUpdated().isNotEmpty()) {
                    TitleMedium("CIS Deduction Records for Update")
                    Column(modifier = Modifier.padding(16.dp).widthIn(max = 600.dp)) {
                        cisDeductionsDataModel.getUpdated().forEach { rec ->
                            Spacer(Modifier.height(8.dp))
                            // Updated entries are pairs, and only the first element is used to
                            // label the record.
                            LabelledValue("${rec.first.contractorName} ${rec.first.employerRef} for ${rec.first.dateRange}", "-> Update")
                        }
                    }
                }
                // The HMRC totals and per-period detail appear only in value-only mode, and only
                // when unchanged records exist.
                if (showValueOnly && cisDeductionsDataModel.getUnchanged().isNotEmpty()) {
                    val hmrcResult = cisDeductionsDataModel.getHmrcResult()
                    // The totals block is skipped when there is no HMRC result or it reports no
                    // CIS deductions.
                    val cisData = hmrcResult?.takeIf { it.hasCisDeductions() }
                    cisData?.let { d ->
                        TitleMedium("HMRC Totals")
                        Column(modifier = Modifier.padding(start = 16.dp, bottom = 16.dp).widthIn(max = 600.dp)) {
                            // Missing totals show as 0.00; with the default locale, 1234.5 would
                            // appear as "1234.50".
                            LabelledValue("Total Deduction Amount", String.format("%.2f", d.totalDeductionAmount ?: 0.0))
                            LabelledValue("Total Cost Of Materials", String.format("%.2f", d.totalCostOfMaterials ?: 0.0))
                            LabelledValue("Total Gross Amount Paid", String.format("%.2f", d.totalGrossAmountPaid ?: 0.0))
                        }
                    }
                    TitleMedium("CIS Deductions")
                    Column(modifier = Modifier.padding(start = 16.dp)) {
                        // Each unchanged item destructures into a contractor and that contractor's
                        // list of period entries.
                        cisDeductionsDataModel.getUnchanged().forEach { (contractor, entries) ->
                            Spacer(Modifier.height(16.dp))
                            SourceLabelRow("${contractor.contractorName} (${contractor.employerRef})", displayControl)
                            SourceValueRow("Deductions for", contractor.dateRange, "HMRC", displayControl)
                            // The submission date is taken from the first period only; "???" shows
                            // when there are no entries or that date is null.
                            val submittedOn = entries.firstOrNull()?.submissionDate?.let { DateFormatter.formatDate(it) } ?: "???"
                            SourceValueRow("Submitted On", submittedOn, "HMRC", displayControl)
                            // These keys are already shown in the contractor header and the period
                            // label, so they are removed from each period's rows to avoid
                            // repeating them.
                            val entriesKeyRemoves = listOf("submissionId", "submissionDate", "deductionFromDate", "deductionToDate")
                            entries.forEachIndexed { i, period ->
                                Spacer(Modifier.height(8.dp))
                                SourceLabelRow(
                                    "Period ${i + 1} : ${DateFormatter.formatPeriod(period.deductionFromDate, period.deductionToDate)}",
                                    displayControl
                                )
                                // A key is dropped if it matches any removal name, either directly
                                // or through an alias.
                                val postFiltered = period.dataStruct.dataEntries.filter {
                                    !entriesKeyRemoves.any { r -> ValueMatcher.matchesNameOrAlias(it.key, r) }
                                }
                                // No second list is passed, so the rows show single values with a
                                // two-space indent rather than old and new pairs.
                                entryComparisonRows("  ", postFiltered, null, displayControl)
                            }
                        }
                    }
                }
            }
            // Uses the same scrollState as the inner Column so the thumb follows the list's
            // position.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            )
        }
    }
}
