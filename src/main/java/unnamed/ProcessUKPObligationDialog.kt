package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.VerticalScrollbar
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

/**
 * Top-level composable that owns the [DisplayControl] state and passes it down
 * to the presentation-only [UKPObligationContent] that is also used for printing.
 */
@Composable
fun ProcessUKPObligationDialog(
    ukpQUDataModel: UkPropertyPeriodStatus,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (UkPropertyPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    var displayControl by remember {
        // File path and sheet name start hidden and unchanged values start shown. The state lives
        // here, so print renders reuse the user's choices.
        mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false, showUnchanged = true))
    }
    // Comparison with the previous submission follows the data model, not the user's flags
    val shownDisplayControl = displayControl.copy(compareWithPrevious = ukpQUDataModel.isComparable)
    showAppDialog(
        title = "Process UK Property Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = { }
    ) {
        UKPObligationContent(
            ukpQUDataModel,
            submissionProgress,
            shownDisplayControl,
            onDisplayControlChange = { displayControl = it },
            onSubmit = onSubmit,
            headerActions = {
                DialogHeaderActions(
                    {
                        // Renders the content with print flags and hands the image to onPrint
                        onPrint(listOf(PrintUtil.renderToImage {
                            // The print render passes no callbacks or header actions, so the
                            // defaults apply: display-flag changes and submits do nothing there.
                            // The isPrint copy hides the header buttons in the printed image.
                            UKPObligationContent(
                                ukpQUDataModel,
                                submissionProgress,
                                shownDisplayControl.copy(isPrint = true)
                            )
                        }))
                    },
                    onDismiss
                )
            }
        )
    }
}

/**
 * Presentation-only composable: renders income/expenses sections
 * driven entirely by the passed-in [displayControl] flags.
 * No DisplayControl state here — safe to call from both the screen path
 * and the print path.
 *
 * @param displayControl Display-control flags; [DisplayControl.isPrint] hides the header actions.
 * @param onDisplayControlChange Called when the user changes the display flags.
 * @param headerActions Extra actions shown in the title row when not printing.
 */
@Composable
fun UKPObligationContent(
    ukpQUDataModel: UkPropertyPeriodStatus,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (UkPropertyPeriod) -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    // The same scroll state drives both the sections column and the scrollbar, which keeps them in
    // step.
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint

    var errorMessage by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {

        // --- title row ---
        Row(verticalAlignment = Alignment.CenterVertically) {

            Text(
                text = "UK Property Quarter ${ukpQUDataModel.periodData.ieReturn.quarter} Update",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )

            // The weighted spacer pushes the header actions to the right end of the title row.
            Spacer(Modifier.weight(1f))
            if (!isPrint) {
                headerActions()
            }
        }

        // --- generic obligation section ---
        QUHeaderRow("UK Property", ukpQUDataModel, submissionProgress, isPrint) {
            // validate returns null when the data is valid, and only then does submission go ahead
            // directly. Otherwise the message opens QUCheckFiguresDialog. If periodToSubmit returns
            // null, nothing is submitted.
            errorMessage = ukpQUDataModel.varianceWarning
            if (errorMessage == null) ukpQUDataModel.primaryPeriod?.let { onSubmit(it) }
        }

        // A validation message can be dismissed or overridden to submit anyway
        errorMessage?.let { message ->
            QUCheckFiguresDialog(
                message,
                { errorMessage = null },
                {
                    // Overriding skips validation. The message is cleared first so the dialog
                    // closes whether or not a period is submitted.
                    errorMessage = null
                    ukpQUDataModel.primaryPeriod?.let { onSubmit(it) }
                }
            )
        }

        val (upp, newUpp) = ukpQUDataModel.getDisplayPair()
        // Returning here with no period still leaves the title, the main section and any warning
        // dialog on screen, because they are composed above. Only the table header and the
        // sections are skipped.
        if (upp == null) return

        val valueHeader = if (newUpp == null) "Value" else "Old Value -> New Value"
        // The offered filter is hideNotPresent when comparing with a previous submission,
        // otherwise hideUnchanged.
        DataTitleChipButtonsRow(
            listOf("Description", valueHeader, "Ref"),
            displayControl,
            onDisplayControlChange,
            if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf("hideUnchanged")
        )

        Row(verticalAlignment = Alignment.Top) {
            // --- sections ---
            Column(modifier = Modifier.weight(1f).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The submitted-on row appears only when the old period carries a submission date.
                upp.getSubmittedOn()?.let { submittedOn ->
                    Spacer(Modifier.height(8.dp))
                    SourceValueRow("Submitted On", DateFormatter.formatDate(submittedOn), "HMRC", displayControl)
                }
                IncomeSection(upp, newUpp, displayControl)
                ExpensesSection(upp, newUpp, displayControl)
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight()
            )
        }
    }
}

/**
 * Income section: shows old vs new income fields.
 *
 * @param upp The "before" period.
 * @param newUpp The "after" period; may be null.
 * @param displayControl Display-control flags forwarded to the value table.
 */
@Composable
private fun IncomeSection(
    upp: UkPropertyPeriod,
    newUpp: UkPropertyPeriod?,
    displayControl: DisplayControl
) {
    Text(
        "Income",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(
        modifier = Modifier.padding(start = 16.dp)
    ) {

        val oldj = upp.getIncome()?.getDataEntries() ?: emptyList()
        // Missing old income becomes an empty list. The new side stays null when there is no new
        // period or it has no income.
        val newj = newUpp?.getIncome()?.getDataEntries()

        entryComparisonRows(entriesG = oldj, entriesH = newj, displayControl = displayControl)

    }
}

/**
 * Expenses section: shows old vs new expense lines. Periods that use the fixed expense keys
 * are listed in [UkPropertyPeriod.getExpenseKeys] order; otherwise all expense entries
 * except consolidatedExpenses are shown.
 *
 * @param upp The "before" period; null treated as empty.
 * @param newUpp The "after" period; null treated as empty.
 * @param displayControl Display-control flags forwarded to the value table.
 */
@Composable
private fun ExpensesSection(
    upp: UkPropertyPeriod?,
    newUpp: UkPropertyPeriod?,
    displayControl: DisplayControl
) {
    Text(
        "Expenses",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(
        modifier = Modifier.padding(start = 16.dp)
    ) {
        // Use the fixed key order when the new period, or the only period, uses it
        if (newUpp?.hasConsolidatedExpenses() == true || (upp?.hasConsolidatedExpenses() == true && newUpp == null)) {
            // Both lists follow the same fixed key order. mapNotNull drops keys with no entry, so
            // either list may be shorter than the key list. If upp does not use the keys, it is
            // still looked up by them.
            val oldexpenses = UkPropertyPeriod.getExpenseKeys().mapNotNull { key -> upp?.getExpenses()?.getDataEntry(key) }

            // In this branch newData is always a list, empty when newUpp is null. The other branch
            // passes null in that case.
            val newexpenses = UkPropertyPeriod.getExpenseKeys().mapNotNull { key -> newUpp?.getExpenses()?.getDataEntry(key) }

            entryComparisonRows(
                entriesG = oldexpenses,
                entriesH = newexpenses,
                displayControl = displayControl
            )

        } else {
            // consolidatedExpenses is filtered out only in this branch. In the fixed-key branch it
            // appears only if getExpenseKeys contains it.
            val oldexpenses = upp?.getExpenses()?.getDataEntries()?.filter { e -> !ValueMatcher.matchesNameOrAlias(e.key, "consolidatedExpenses") }

            val newexpenses = newUpp?.getExpenses()?.getDataEntries()?.filter { e -> !ValueMatcher.matchesNameOrAlias(e.key, "consolidatedExpenses") }
            entryComparisonRows(
                entriesG = oldexpenses ?: emptyList(),
                entriesH = newexpenses,
                displayControl = displayControl
            )
        }
    }
}
