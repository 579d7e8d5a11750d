/*
 * Shows a dialog for reviewing and submitting one self-employment quarterly update, with old and
 * new period figures side by side in income, expenses and disallowable-expenses sections.
 * ProcessSEObligationDialog keeps the user's display toggles in remembered state, forces the
 * comparison flag from the model, and passes everything to SEObligationContent, which draws the
 * header, status row and scrollable sections. Printing renders the same content again into an
 * image with the print flag set. Submitting first checks the model's variance warning; the period
 * reaches onSubmit when no warning is present or after the user confirms it.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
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
fun ProcessSEObligationDialog(
    seQUDataModel: QuarterlySubmission,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (SelfEmploymentPeriod) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held across recompositions and replaced as a whole value by onDisplayControlChange; it
    // starts with its first two positional flags false and showUnchanged true.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = true)) }

    // Rebuilt on every recomposition, so compareWithPrevious always follows the model and overrides
    // whatever the stored displayControl holds; the other flags come from user toggles.
    val finalDisplayControl = displayControl.copy(compareWithPrevious = seQUDataModel.isComparable)

    // The dialog's own actions slot is empty; the print and dismiss buttons arrive through
    // headerActions, which SEObligationContent places at the right end of its title row.
    showAppDialog(
        title = "Process Self-Employment Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = {},
        content = {
            SEObligationContent(
                seQUDataModel, submissionProgress, finalDisplayControl,
                onDisplayControlChange = { displayControl = it },
                onSubmit = onSubmit,
                headerActions = {
                    DialogHeaderActions(
                        onPrint = {
                            val img = PrintUtil.renderToImage {
                                // The printed copy passes no onDisplayControlChange or onSubmit,
                                // so their no-op defaults apply. isPrint = true hides
                                // headerActions and the current toggles carry over from
                                // finalDisplayControl. Only one image is rendered, so onPrint gets
                                // a one-element list.
                                SEObligationContent(
                                    seQUDataModel, submissionProgress,
                                    finalDisplayControl.copy(isPrint = true),
                                )
                            }
                            onPrint(listOf(img))
                        },
                        onDismiss = onDismiss,
                    )
                },
            )
        },
    )
}

@Composable
fun SEObligationContent(
    seQUDataModel: QuarterlySubmission,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (SelfEmploymentPeriod) -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    // The same scrollState drives both the verticalScroll column and the VerticalScrollbar
    // adapter, so the bar tracks the content's offset.
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    // A non-null value shows the confirmation dialog; it is set from varianceWarning on submit and
    // cleared on dismiss or confirm.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Determine old (left) and new (right side) periods
    val (oldSadPeriod, newSadPeriod) = seQUDataModel.getDisplayPair()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "Self-Employment Quarter ${seQUDataModel.periodData.ieReturn.quarter} Update",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(seQUDataModel.periodData.uniqueBusinessName)

            // The weighted spacer takes all remaining width, pushing headerActions to the far
            // right of the title row.
            Spacer(Modifier.weight(1f))
            if (!isPrint) headerActions()
        }

        // Status row
        QUHeaderRow(
            modelType = "Self-Employment",
            quDataModel = seQUDataModel,
            submissionProgress = submissionProgress,
            isPrint = isPrint,
            onSubmit = {
                errorMessage = seQUDataModel.varianceWarning
                if (errorMessage == null) seQUDataModel.selfEmploymentPeriod?.let { onSubmit(it) }
            }
        )
        // Show validation error dialog if present
        errorMessage?.let { msg ->
            QUCheckFiguresDialog(
                suspicousQuarterFiguresMsg = msg,
                onDismiss = { errorMessage = null },
                onSubmit = {
                    errorMessage = null
                    seQUDataModel.selfEmploymentPeriod?.let { onSubmit(it) }
                },
            )
        }

        // The chip row and all sections appear only when the display pair has an old period;
        // otherwise just the header and status row render.
        if (oldSadPeriod != null) {
            val valueHeader = if (seQUDataModel.isComparable) "Old Value -> New Value" else "Value"
            // Exactly one chip is excluded: hideNotPresent while comparing with the previous
            // submission, hideUnchanged otherwise. From the dialog, compareWithPrevious always
            // equals isComparable.
            DataTitleChipButtonsRow(
                titles = listOf("Description", valueHeader, "Ref"),
                displayControl, onDisplayControlChange,
                excludeChipList = if (displayControl.compareWithPrevious)
                    listOf("hideNotPresent") else listOf("hideUnchanged"),
            )

            // Scrollable data content
            Row(
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier, verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                )
                {
                    // Sections stack top to bottom in this fixed order, 16dp apart, inside the
                    // single scrolling column.
                    IncomeSection(oldSadPeriod, newSadPeriod, displayControl)
                    ExpensesSection(oldSadPeriod, newSadPeriod, displayControl)
                    DisallowableExpensesSection(oldSadPeriod, newSadPeriod, displayControl)
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .padding(start = 8.dp,)
                        .width(16.dp)
                        .fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun IncomeSection(
    old: SelfEmploymentPeriod?, new: SelfEmploymentPeriod?, displayControl: DisplayControl,
) {
    Text(
        "Income", style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // The old side falls back to an empty list while the new side stays null when absent, and
        // both are passed to entryComparisonRows in that form.
        val oldIncome = old?.income?.dataEntries ?: emptyList()
        val newIncome = new?.income?.dataEntries
        entryComparisonRows("", oldIncome, newIncome, displayControl)
    }
}

@Composable
private fun ExpensesSection(
    old: SelfEmploymentPeriod?, new: SelfEmploymentPeriod?, displayControl: DisplayControl,
) {
    Text(
        "Expenses", style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Consolidated mode is chosen when the new period has consolidated expenses, or when there
        // is no new period and the old one has them. Example: new itemised and old consolidated
        // takes the itemised branch; new null and old consolidated shows the single consolidated
        // row.
        if (new?.hasConsolidatedExpenses() == true || (old?.hasConsolidatedExpenses() == true && new == null)) {
            val oldEntry =
                old?.expenses?.getDataEntry("consolidatedExpenses")
            val newEntry =
                new?.expenses?.getDataEntry("consolidatedExpenses")
            // Only the consolidatedExpenses entry is compared here; either side may be null when
            // that period lacks it.
            SourceComparisonRow(
                prefix = "",
                dse = oldEntry,
                newDse = newEntry,
                displayControl,
            )
        } else {
            // Any entry matching consolidatedExpenses by name or alias is filtered out, so it
            // never shows among the itemised rows.
            val oldExpenses = old?.expenses?.dataEntries
                ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "consolidatedExpenses")}
            val newExpenses = new?.expenses?.dataEntries
                ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "consolidatedExpenses")}
            entryComparisonRows("", oldExpenses ?: emptyList(), newExpenses, displayControl)
        }
    }
}

@Composable
private fun DisallowableExpensesSection(
    old: SelfEmploymentPeriod?, new: SelfEmploymentPeriod?, displayControl: DisplayControl,
) {
    // Same mode test as ExpensesSection; in consolidated mode this whole section, title included,
    // is skipped, so the two sections always agree.
    if (new?.hasConsolidatedExpenses() == true || (old?.hasConsolidatedExpenses() == true && new == null)) {
        return
    }
    Text(
        "Disallowable Expenses", style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // As in IncomeSection, a missing old side becomes an empty list while the new side is
        // passed through as null.
        val oldDisallowable = old?.disallowableExpenses?.dataEntries ?: emptyList()
        val newDisallowable = new?.disallowableExpenses?.dataEntries
        entryComparisonRows(
            "", oldDisallowable, newDisallowable, displayControl,
        )
    }
}
