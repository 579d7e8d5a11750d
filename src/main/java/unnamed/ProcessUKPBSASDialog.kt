/*
 * Shows a dialog for viewing and submitting a UK property business source adjustable summary, with
 * an adjustments tab and a calculations tab. ProcessUKPBSASDialog keeps the selected tab and the
 * display options in remembered state. It passes their current values, plus callbacks that write
 * them back, into UKPBSASContent, which stacks a header, a submission row, a tab row, column
 * titles and a scrollable data section. Printing goes from ActionBar to showTabs, which renders
 * the same content once per tab with isPrint forced on and hands the images to onPrint.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

/**
 * The dialog's own actions slot is left empty. Print and close sit in the content header through
 * headerActions, so they scroll with the content and are hidden whenever isPrint is set.
 */
@Composable
fun ProcessUKPBSASDialog(
    ukpBSASDataModel: UkpBsasSubmission,
    submissionProgress: SubmissionProgress,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (UkPbsAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on hasSalesText, so a model whose flag flips reopens on its default tab:
    // calculations when set, adjustments otherwise. Within one model the user's tab choice is
    // kept.
    val selectedTab: MutableState<String> = remember(ukpBSASDataModel.hasSalesText) {
        mutableStateOf(if (ukpBSASDataModel.hasSalesText) "calculations" else "adjustments")
    }
    // Both flags start false. This holder is shared by the live view and the print path, so
    // printed images use the filters the user has chosen, with only isPrint overridden.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
    showAppDialog(
        title = "Process UK Property Business Source Adjustable Summary",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = {},
    ) {
        // The content gets plain values and reports changes through callbacks; each write to the
        // remembered state recomposes the dialog with the new tab or options.
        UKPBSASContent(
            ukpBSASDataModel = ukpBSASDataModel,
            displayType = readText(selectedTab),
            submissionProgress = submissionProgress,
            displayControl = readOptions(displayControl),
            onDisplayControlChange = { onOptionsChanged(displayControl, it) },
            onDisplayTypeChange = { onTextChanged(selectedTab, it) },
            onSubmit = onSubmit,
            headerActions = {
                ActionBar(onPrint, ukpBSASDataModel, submissionProgress, onDismiss, displayControl)
            },
        )
    }
}

/**
 * The same composable serves the live dialog and the printed images. Its defaulted callbacks do
 * nothing, so callers that only render, such as the print path, can leave them out.
 */
@Composable
fun UKPBSASContent(
    ukpBSASDataModel: UkpBsasSubmission,
    displayType: String,
    submissionProgress: SubmissionProgress,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onDisplayTypeChange: (String) -> Unit = {},
    onSubmit: (UkPbsAdjustments) -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    // One scroll state is shared by the data column and its scrollbar through the alias below, so
    // the bar follows the column.
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    val sectionScrollState = scrollState
    val sectionColumnModifier = Modifier.fillMaxSize()
    Column(
        modifier = sectionColumnModifier,
    ) {
        // On screen the header always appears. When printing, it appears only on the adjustments
        // tab, so the calculations image does not repeat the title and submission row.
        if (displayType == "adjustments" || !isPrint) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "UK Property Business Source Adjustable Summary",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(modifier = Modifier.weight(1f))
                if (!isPrint) headerActions()
            }

            // The submit callback sends finalReturn and does nothing when it is null.
            val isSubmitted = BSASHeaderRow(
                ukpBSASDataModel,
                submissionProgress,
                isPrint,
                { ukpBSASDataModel.finalReturn?.let { onSubmit(it) } },
            )
            // Column is inline, so this return leaves UKPBSASContent entirely. When BSASHeaderRow
            // yields false, no tabs or data are drawn.
            if (!isSubmitted) return
        }

        // Without salesData, nothing below the header is drawn on either tab.
        val summary = ukpBSASDataModel.salesData ?: return
        // All three conditions must hold. For example, on the calculations tab with hasSalesText
        // true but no adjusted calculation, isCompare is false, the value column reads "Value" and
        // the filter chip is hideUnchanged.
        val isCompare = displayType != "adjustments" && ukpBSASDataModel.hasSalesText &&
            summary.adjustedSummaryCalculation != null

        // The tab label names the adjusted calculation once one exists and otherwise names the
        // adjustable one.
        BSASTabRow(
            displayType,
            if (summary.adjustedSummaryCalculation == null) {
                "Adjustable Summary Calculation"
            } else {
                "Adjusted Summary Calculation"
            },
            isPrint,
            onDisplayTypeChange,
        )

        val valueLabel = if (isCompare) "Old Value -> New Value" else "Value"
        // The filter chip offered switches with compare mode: hideNotPresent when comparing old
        // and new values, hideUnchanged otherwise.
        DataTitleChipButtonsRow(
            listOf("Description", valueLabel, "Ref"),
            displayControl,
            onDisplayControlChange,
            if (isCompare) listOf("hideNotPresent") else listOf("hideUnchanged"),
        )

        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(sectionScrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Any displayType other than "adjustments" shows the summary section.
                if (displayType == "adjustments") {
                    AdjustmentsSection(
                        adjustments = ukpBSASDataModel.finalReturn,
                        displayControl = displayControl,
                    )
                } else {
                    // compareWithPrevious and showGreyed are both forced to isCompare, overriding
                    // whatever the stored options hold.
                    AdjustableSummarySection(
                        adjustable = summary.adjustableSummaryCalculation,
                        adjusted = summary.adjustedSummaryCalculation,
                        displayControl = displayControl.copy(compareWithPrevious = isCompare, showGreyed = isCompare),
                    )
                }
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(sectionScrollState),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(16.dp)
                    .fillMaxHeight(),
            )
        }
    }
}

@Composable
private fun AdjustableSummarySection(
    adjustable: UkpbsAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: UkpbsAdjustableSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl,
) {
    // A missing adjustable calculation becomes an empty list, while a missing adjusted one stays
    // null as the second side of the comparison.
    val adjustableData = adjustable?.getDataEntries() ?: emptyList()
    val adjustedData = adjusted?.getDataEntries()
    Column(modifier = Modifier.padding(start = 16.dp)) {
        entryComparisonRows(
            entriesG = adjustableData,
            entriesH = adjustedData,
            displayControl = displayControl,
        )
    }
}

@Composable
private fun AdjustmentsSection(
    adjustments: UkPbsAdjustments?,
    displayControl: DisplayControl,
) {
    Text(
        text = "Adjustments",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // return@Column exits only the indented column, so the "Adjustments" title above still
        // shows.
        if (adjustments == null) {
            Text("No adjustments have been made")
            return@Column
        }
        // Complete adjustments show only entries whose key matches zeroAdjustments, with no second
        // side to compare against.
        if (adjustments.isComplete) {
            val zeroEntries = adjustments.getDataEntries().filter {
                ValueMatcher.matchesNameOrAlias(it.key, "zeroAdjustments")
            }
            entryComparisonRows(
                entriesG = zeroEntries,
                entriesH = null,
                displayControl = displayControl,
            )
        } else {
            // This flag decides which expense entries survive the filter below.
            val consolidatedExpenses = adjustments.hasConsolidatedExpenses()
            BSASAdjustmentRows(
                label = "Income",
                entries = adjustments.getIncome()?.getDataEntries(),
                displayControl = displayControl,
            )
            BSASAdjustmentRows(
                label = "Expenses",
                entries = adjustments.getExpenses()?.getDataEntries()?.filter {
                    // An entry is kept when its match on consolidatedExpenses equals the flag.
                    // With consolidated expenses, only that entry is listed; without them, every
                    // other expense entry is listed and the consolidated one is dropped.
                    ValueMatcher.matchesNameOrAlias(it.key, "consolidatedExpenses") == consolidatedExpenses
                },
                displayControl = displayControl,
            )
        }
    }
}

@Composable
private fun ActionBar(
    onPrint: (List<BufferedImage>) -> Unit,
    ukpBSASDataModel: UkpBsasSubmission,
    submissionProgress: SubmissionProgress,
    onDismiss: () -> Unit,
    displayControl: MutableState<DisplayControl>,
) {
    // The print callback reads displayControl when it is clicked, so the images reflect the
    // options at that moment.
    DialogHeaderActions(
        onPrint = { showTabs(onPrint, ukpBSASDataModel, submissionProgress, displayControl) },
        onDismiss = onDismiss,
    )
}

@Composable
private fun DialogBodyContent(
    ukpBSASDataModel: UkpBsasSubmission,
    tab: String,
    submissionProgress: SubmissionProgress,
    displayControl: MutableState<DisplayControl>,
) {
    // isPrint is forced true and no callbacks or header actions are passed, so the rendered image
    // carries no working controls.
    UKPBSASContent(
        ukpBSASDataModel = ukpBSASDataModel,
        displayType = tab,
        submissionProgress = submissionProgress,
        displayControl = readOptions(displayControl).copy(isPrint = true),
    )
}

// Renders both tabs as images and hands them to onPrint.
private fun showTabs(
    onPrint: (List<BufferedImage>) -> Unit,
    ukpBSASDataModel: UkpBsasSubmission,
    submissionProgress: SubmissionProgress,
    displayControl: MutableState<DisplayControl>,
) {
    // The fixed order puts the adjustments image first and the calculations image second in the
    // list given to onPrint.
    val images = listOf("adjustments", "calculations").map { tab ->
        PrintUtil.renderToImage {
            DialogBodyContent(ukpBSASDataModel, tab, submissionProgress, displayControl)
        }
    }
    onPrint(images)
}

/**
 * Reading value inside a composable subscribes that composable to the state, so later writes
 * recompose it.
 */
private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readOptions(state: MutableState<DisplayControl>): DisplayControl = state.value

private fun writeOptions(state: MutableState<DisplayControl>, value: DisplayControl) {
    state.value = value
}

private fun onOptionsChanged(state: MutableState<DisplayControl>, value: DisplayControl) {
    writeOptions(state, value)
}

/**
 * This is internal, while the other helpers here are private.
 */
internal fun onTextChanged(state: MutableState<String>, value: String) {
    writeText(state, value)
}
