/*
 * Shows a foreign property quarterly update in a dialog and lets the user print or submit it.
 * ProcessForeignPropObligationDialog keeps the user's display flags in Compose state, sets
 * compareWithPrevious from the data model, and hands the result to ForeignPropObligationContent.
 * Printing renders that same content again with isPrint set. In the content, the submit path
 * checks fpQUDataModel.varianceWarning first and asks the user to confirm through
 * QUCheckFiguresDialog before onSubmit receives the model's result. Below the status row it lists
 * properties by id, and PropertySection shows each one's old and new income and expenses.
 */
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
 * Owns the [DisplayControl] state of a foreign property quarterly update and passes it to
 * [ForeignPropObligationContent], which is also used for printing.
 */
@Composable
fun ProcessForeignPropObligationDialog(
    fpQUDataModel: ForeignPropertyQuarterlyUpdates,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (ForeignPropertyPeriod) -> Unit,
    onDismiss: () -> Unit
) {
    // Kept in remember so that chip toggles made through onDisplayControlChange survive
    // recomposition. It starts with file path and sheet name hidden and unchanged rows shown.
    var displayControl by remember {
        mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false, showUnchanged = true))
    }
    // Comparison with the previous submission follows the data model, not the user's flags
    val shownDisplayControl = displayControl.copy(compareWithPrevious = fpQUDataModel.isComparable)
    // The dialog's own actions slot gets an empty composable, because print and close sit in the
    // content's header row instead.
    showAppDialog(
        title = "Process Foreign Property Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ProcessForeignPropObligationDialogLambdas.emptyContent
    ) {
        // The live copy gets the change callback and onSubmit, and its headerActions supply the
        // print and close buttons.
        ForeignPropObligationContent(
            fpQUDataModel,
            submissionProgress,
            shownDisplayControl,
            onDisplayControlChange = { displayControl = it },
            onSubmit = onSubmit,
            headerActions = {
                DialogHeaderActions(
                    {
                        // Printing renders a second copy off screen with isPrint true, which hides
                        // the header actions, and passes that single image to onPrint. No
                        // callbacks are passed, so the defaults do nothing if the copy is
                        // interacted with.
                        onPrint(listOf(PrintUtil.renderToImage {
                            ForeignPropObligationContent(
                                fpQUDataModel,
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
 * Presentation only: the status row, then each property's income and expenses.
 */
@Composable
fun ForeignPropObligationContent(
    fpQUDataModel: ForeignPropertyQuarterlyUpdates,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (ForeignPropertyPeriod) -> Unit = {},
    headerActions: @Composable () -> Unit = ProcessForeignPropObligationDialogLambdas.secondContent
) {
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint

    // A non-null errorMessage keeps the check-figures dialog open. The state is local to each
    // content instance, so the print copy starts with none.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Foreign Property Quarter ${fpQUDataModel.periodData.ieReturn.quarter} Update",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // The weighted spacer pushes the header actions to the right edge of the title row.
            Spacer(Modifier.weight(1f))
            if (!isPrint) {
                headerActions()
            }
        }

        QUHeaderRow("Foreign Property", fpQUDataModel, submissionProgress, isPrint) {
            // The variance warning is copied into errorMessage first. When there is no warning the
            // result is submitted at once, and when the result is null nothing is sent.
            errorMessage = fpQUDataModel.varianceWarning
            if (errorMessage == null) fpQUDataModel.result?.let { onSubmit(it) }
        }

        // The first callback only closes the dialog; the second closes it and submits despite the
        // warning.
        errorMessage?.let { message ->
            QUCheckFiguresDialog(
                message,
                { errorMessage = null },
                {
                    // errorMessage is cleared before submitting, so the dialog closes whether or
                    // not a result exists.
                    errorMessage = null
                    fpQUDataModel.result?.let { onSubmit(it) }
                }
            )
        }

        // getDisplayPair gives the earlier (or only) period and, when there is one, the new
        // period. With no earlier period, the return ends the content after the status row.
        val (fpp, newFpp) = fpQUDataModel.getDisplayPair()
        if (fpp == null) return

        // When a new period exists the value column shows both sides, so the header names both.
        val valueHeader = if (newFpp == null) "Value" else "Old Value -> New Value"
        // The chip offered depends on the mode: comparison mode offers hideNotPresent, otherwise
        // hideUnchanged.
        DataTitleChipButtonsRow(
            listOf("Description", valueHeader, "Ref"),
            displayControl,
            onDisplayControlChange,
            if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf("hideUnchanged")
        )

        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The Submitted On row appears only when the earlier period carries a submission
                // date.
                fpp.submittedOn?.let { submittedOn ->
                    Spacer(Modifier.height(8.dp))
                    SourceValueRow("Submitted On", DateFormatter.formatDate(submittedOn), "HMRC", displayControl)
                }
                // Properties are matched by id, so one added or removed since the last submission shows on its own.
                val ids = (fpp.foreignProperties + newFpp?.foreignProperties.orEmpty()).map { it.propertyId }.distinct()
                // Example: old ids [A, B] and new ids [B, C] give A, B, C. Here A is drawn with
                // new null and C with old null.
                ids.forEach { id ->
                    val old = fpp.foreignProperties.firstOrNull { it.propertyId == id }
                    val new = newFpp?.foreignProperties?.firstOrNull { it.propertyId == id }
                    // hasNew is passed on its own so that a property absent from the new period
                    // still gets an empty new side rather than single-value rows.
                    PropertySection(id, old, new, newFpp != null, displayControl)
                }
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight()
            )
        }
    }
}

/**
 * One property's income and expenses, old against new. Consolidated expenses show alone, as for UK property.
 */
@Composable
private fun PropertySection(
    propertyId: String,
    old: ForeignPropertyElement?,
    new: ForeignPropertyElement?,
    hasNew: Boolean,
    displayControl: DisplayControl
) {
    Text(
        "Property $propertyId",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        TitleMedium("Income")
        // An entriesH of null means there is no new period, so rows show one value. An empty list
        // means this property has nothing in the new period.
        entryComparisonRows(
            entriesG = old?.income?.dataEntries ?: emptyList(),
            entriesH = if (hasNew) new?.income?.dataEntries ?: emptyList() else null,
            displayControl = displayControl
        )
        TitleMedium("Expenses")
        // The consolidated layout is used when the new side has consolidated expenses, or when
        // there is no new period and the old side has them. If only the old side has them and a
        // new period exists, the itemised branch runs.
        if (new?.expenses?.hasConsolidatedExpenses() == true || (old?.expenses?.hasConsolidatedExpenses() == true && !hasNew)) {
            // Entries are looked up by ForeignPropertyPeriod.expenseKeys, and mapNotNull drops
            // keys a side lacks.
            entryComparisonRows(
                entriesG = ForeignPropertyPeriod.expenseKeys.mapNotNull { key -> old?.expenses?.getDataEntry(key) },
                entriesH = if (hasNew) ForeignPropertyPeriod.expenseKeys.mapNotNull { key -> new?.expenses?.getDataEntry(key) } else null,
                displayControl = displayControl
            )
        } else {
            // The itemised layout shows every expense entry except consolidatedExpenses, matched
            // by name or alias.
            entryComparisonRows(
                entriesG = old?.expenses?.dataEntries?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "consolidatedExpenses") } ?: emptyList(),
                entriesH = if (hasNew) new?.expenses?.dataEntries?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "consolidatedExpenses") } ?: emptyList() else null,
                displayControl = displayControl
            )
        }
    }
}
