/*
 * Shows a dialog for reviewing a self-employment adjustable summary, with tabs that switch between
 * an adjustments view and a calculation view, plus submit and print actions. ProcessSEBSASDialog
 * holds the selected tab and the display toggles as state and passes them to SEBSASContent, which
 * draws the header, tabs, toggle chips and a scrollable body. The body is drawn by
 * AdjustmentsSection or AdjustableSummarySection. Printing renders SEBSASContent again in print
 * mode once per page name and hands the images to onPrint.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage

@Composable
fun ProcessSEBSASDialog(
    seBSASDataModel: SeBsasSubmission,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (SebsAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on hasSalesText, so a change to that flag resets the selected tab to match.
    var displayType by remember(
        seBSASDataModel.hasSalesText
    ) { mutableStateOf(if (seBSASDataModel.hasSalesText) "calculations" else "adjustments") }

    // Not keyed, so the chip toggles survive tab switches and changes to hasSalesText.
    var displayControl by remember { mutableStateOf(
        DisplayControl(
            false,
            false
        )
    ) }

    // The dialog's own actions slot stays empty because the print and close buttons are drawn
    // inside the content header.
    showAppDialog(
        "Process Self-Employment Business Source Adjustable Summary", onDismiss = onDismiss, width = 1200.dp, height = 1000.dp, actions = {}
    ) {
        SEBSASContent(
            seBSASDataModel, displayType, submissionProgress, displayControl,
            onDisplayControlChange = { displayControl = it },
            onDisplayTypeChange = { displayType = it },
            onSubmit = onSubmit,
            headerActions = {
                DialogHeaderActions({
                    // One printed page per tab, rendered in print mode
                    val images = listOf("adjustments", "calculations 1", "calculations 2").map { tab ->
                        PrintUtil.renderToImage {
                            // No callbacks are passed, so the defaults do nothing. For
                            // "calculations 1" and "calculations 2", isAdjustments is false and
                            // isPrint is true, so the title and header row are skipped on those
                            // pages.
                            SEBSASContent(seBSASDataModel, tab, submissionProgress, displayControl.copy(isPrint = true))
                        }
                    }
                    // onPrint receives the images in tab order: adjustments first, then the two
                    // calculation pages.
                    onPrint(images)
                }, onDismiss)
            },
        )
    }
}

@Composable
fun SEBSASContent(
    seBSASDataModel: SeBsasSubmission,
    displayType: String,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onDisplayTypeChange: (String) -> Unit = {},
    onSubmit: (SebsAdjustments) -> Unit = {},
    headerActions: @Composable () -> Unit = {},
    ) {
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    val isAdjustments = displayType == "adjustments"

    Column(modifier = Modifier.fillMaxSize()) {
        // On screen the header always shows. In print mode only the adjustments page carries it.
        if (isAdjustments || !isPrint) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Self-Employment Business Source Adjustable Summary",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                if (!isPrint) { headerActions() }
            }

            // A false result from BSASHeaderRow stops drawing the rest of the column. Submit only
            // reaches onSubmit when finalReturn is non-null.
            if (!BSASHeaderRow(seBSASDataModel, submissionProgress, isPrint, { seBSASDataModel.finalReturn?.let { onSubmit(it) } }, seBSASDataModel.summary.description)) return@Column
        }

        val datasets = seBSASDataModel.salesData
        // Without salesData, nothing below the header is drawn.
        if (datasets == null) return@Column

        // The tab label reads "Adjusted" only once an adjusted calculation exists.
        BSASTabRow(
            displayType, if (datasets.adjustedCalculation == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation",
            isPrint, onDisplayTypeChange
        )

        // Old-versus-new comparison needs four things: a calculation tab, sales text, an entry
        // that is not complete (a null entry counts as not complete) and an adjusted calculation.
        // If any one is missing, single values are shown.
        val showAdjusted = !isAdjustments && seBSASDataModel.hasSalesText && (datasets.entry?.isComplete != true) && datasets.adjustedCalculation != null
        // The column headings and the offered chip option change together with showAdjusted.
        DataTitleChipButtonsRow(
            listOf("Description", if (showAdjusted) "Old Value -> New Value" else "Value", "Ref"),
            displayControl, onDisplayControlChange, if (showAdjusted) listOf("hideNotPresent") else listOf("hideUnchanged")
        )

        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (isAdjustments) {
                    AdjustmentsSection(seBSASDataModel.finalReturn, displayControl)
                } else {
                    // When printing, the page number follows the space in the tab name
                    val category = if (isPrint) (displayType.substringAfter(" ").toIntOrNull() ?: 1) else 0
                    // On screen, "calculations" becomes category 0, so no keys are filtered out.
                    // For print, "calculations 2" yields "2", which is category 2.
                    // compareWithPrevious is replaced by showAdjusted here.
                    AdjustableSummarySection(
                        datasets.adjustableCalculation, datasets.adjustedCalculation, displayControl.copy(compareWithPrevious = showAdjusted), category
                    )
                }
            }

            // Shares scrollState with the body column, so the bar tracks that column's scrolling.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollState),
                modifier = Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight()
            )
        }
    }
}

@Composable
private fun AdjustableSummarySection(
    adjustableSummary: AdjustableSummary.AdjustableCalculation?, adjustedSummary: AdjustableSummary.AdjustedCalculation?,
    displayControl: DisplayControl,
    category: Int = 0
) {
    // Entries left off the given printed page
    val keys = when (category) {
        // Page 1 drops these totals and groups, so it shows the remaining entries. Page 2 drops
        // the income, expense and addition groups and keeps the rest.
        1 -> listOf("totalDeductions", "deductions", "totalAccountingAdjustments", "accountingAdjustments", "taxableProfit", "adjustedProfit", "outstandingBusinessIncome")
        2 -> listOf("totalIncome", "income", "totalExpenses", "expenses", "netProfit", "netLoss", "totalAdditions", "additions")
        else -> emptyList()
    }

    // An entry is dropped if its key matches any listed name or alias. A missing adjustable
    // summary becomes an empty list, while a missing adjusted summary stays null.
    val adjustableSummaryEntries = adjustableSummary?.dataEntries?.filter { keys.none { key -> it.key.matchesNameOrAlias(key) } } ?: emptyList()
    val adjustedSummaryEntries = adjustedSummary?.dataEntries?.filter { keys.none { key -> it.key.matchesNameOrAlias(key) } }

    Column(modifier = Modifier.padding(start = 16.dp)) {
        // An empty label is passed, so the rows appear without a section heading.
        entryComparisonRows("", adjustableSummaryEntries, adjustedSummaryEntries, displayControl)
    }
}

@Composable
private fun AdjustmentsSection(adjustments: SebsAdjustments?, displayControl: DisplayControl) {
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // With no submitted adjustments, only this message is shown.
        if (adjustments == null) {
            return@Column Text("No adjustments have been made")
        }
        // A complete adjustment set shows only its zeroAdjustments entry.
        if (adjustments.isComplete) {
            return@Column entryComparisonRows("", adjustments.getDataEntries().filter { it.key.matchesNameOrAlias("zeroAdjustments") }, null, displayControl)
        }

        // Income rows are shown whichever way expenses are reported.
        BSASAdjustmentRows("Income", adjustments.income?.getDataEntries(), displayControl)
        // With consolidated expenses, only that entry is listed and additions are skipped.
        // Otherwise every other expense entry is listed, followed by additions.
        if (adjustments.hasConsolidatedExpenses) {
            BSASAdjustmentRows("Expenses", adjustments.expenses?.getDataEntries()?.filter { it.key.matchesNameOrAlias("consolidatedExpenses") }, displayControl)
        } else {
            BSASAdjustmentRows("Expenses", adjustments.expenses?.getDataEntries()?.filter { !it.key.matchesNameOrAlias("consolidatedExpenses") }, displayControl)
            BSASAdjustmentRows("Additions", adjustments.additions?.getDataEntries(), displayControl)
        }
    }
}
