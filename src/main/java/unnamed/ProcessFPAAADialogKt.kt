/*
 * Shows a dialog that compares the existing foreign property allowances and adjustments submission
 * with a newer one, property by property, and lets the user print or submit. ProcessFPAAADialog
 * keeps a DisplayControl in remembered Compose state and passes it to FPAAAContent. Chip changes
 * go back through writeFormState, so the next recomposition reads the new value. FPAAAContent
 * draws the title, header row, column chips and a scrollable list of Adjustments and Allowances
 * sections for each property. Printing renders FPAAAContent again once per property with isPrint
 * set.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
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
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

@Composable
fun ProcessFPAAADialog(
    fpAAADataModel: ForeignPropertyAllowances,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (result: PropertyAllowances) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so that the user's display choices survive recomposition; the dialog starts with
    // showUnchanged enabled.
    val state = remember { mutableStateOf(DisplayControl(false, false, showUnchanged = true)) }
    // compareWithPrevious is overwritten from isConfirmed on every recomposition, so any value
    // stored in state for that field is never used.
    val displayControl = readFormState(state).copy(compareWithPrevious = fpAAADataModel.isConfirmed())
    showAppDialog(
        title = "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = {},
    ) {
        // The trailing lambda becomes headerActions, which FPAAAContent draws at the right of the
        // title row unless printing.
        FPAAAContent(
            fpAAADataModel = fpAAADataModel,
            fpDetails = fpDetails,
            submissionProgress = submissionProgress,
            displayControl = displayControl,
            onDisplayControlChange = { writeFormState(state, it) },
            onSubmit = onSubmit,
        ) {
            DialogHeaderActions(
                onPrint = { emitPropertyRows(onPrint, fpDetails, fpAAADataModel, submissionProgress, displayControl) },
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * @param fpAAADataModel The details to display.
 * @param displayControl The display control.
 */
@Composable
fun FPAAAContent(
    fpAAADataModel: ForeignPropertyAllowances,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (PropertyAllowances) -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Foreign Property Annual Allowances and Adjustments", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (!isPrint) headerActions()
        }
        // When headerRow returns false, nothing below the header is drawn. Its action passes the
        // model's result to onSubmit only when that result is non-null.
        if (!headerRow(fpAAADataModel, submissionProgress, isPrint) { notifyCurrentDetails(fpAAADataModel, onSubmit) }) return
        // The first value is the existing submission and the second the newer one, which may be
        // null.
        val (fpAAA, newFpAAA) = fpAAADataModel.submissions
        // Without an existing submission, only the title and header row are shown.
        if (fpAAA == null) return

        if (!fpAAADataModel.hasDataSubmissionData && !fpAAADataModel.hasHmrcData) {
            Spacer(Modifier.height(8.dp))
            TitleMedium("No Foreign Property Annual Allowances and Adjustments data has been declared")
            return
        }
        // The middle column reads "Old Value -> New Value" once confirmed. The offered filter chip
        // switches between hideNotPresent when comparing and hideUnchanged otherwise.
        dataTitleChipButtonsRow(
            listOf(
                "Description",
                if (fpAAADataModel.isConfirmed()) "Old Value -> New Value" else "Value",
                "Ref",
            ),
            displayControl,
            onDisplayControlChange,
            if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf("hideUnchanged"),
        )
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) leaves room for the scrollbar, which shares scrollState so that the two
            // stay in step.
            Column(modifier = Modifier.weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                val submittedOn = fpAAA.getSubmittedOn()
                if (submittedOn != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Drawn outside the property loop, so every printed page repeats this row.
                    SourceValueRow("Submitted On", DateFormatter.formatDate(submittedOn), "HMRC", displayControl)
                }
                for (detail in fpDetails) {
                    // Properties are matched by propertyId and listed in fpDetails order. A
                    // property present in a submission but absent from fpDetails is never shown.
                    val oldItem = fpAAA.getForeignProperties().firstOrNull { it.getPropertyId() == detail.propertyId }
                    val newItem = newFpAAA?.getForeignProperties()?.firstOrNull { it.getPropertyId() == detail.propertyId }
                    // A detail found in neither submission gets no heading or sections.
                    if (oldItem == null && newItem == null) continue
                    TitleLarge("${detail.propertyName}, ${detail.getCountry()}", Modifier.padding(top = 16.dp))
                    AdjustmentsSection(oldItem, newItem, displayControl)
                    AllowancesSection(oldItem, newItem, displayControl)
                }
            }
            VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight())
        }
    }
}

@Composable
private fun AllowancesSection(
    fpAAA: PropertyAllowances.ForeignProperty?,
    newFpAAA: PropertyAllowances.ForeignProperty?,
    displayControl: DisplayControl,
) {
    Text("Allowances", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // && binds tighter than ||, so this means "new has the allowance, or old has it and there
        // is no new". For example, if old has it and new exists without it, the else branch runs.
        // When true, only the propertyIncomeAllowance row is drawn and other allowances are not.
        if (newFpAAA?.hasPropertyIncomeAllowance() == true || fpAAA?.hasPropertyIncomeAllowance() == true && newFpAAA == null) {
            val entry1 = fpAAA?.getAllowances()?.getDataEntry("propertyIncomeAllowance")
            val entry3 = newFpAAA?.getAllowances()?.getDataEntry("propertyIncomeAllowance")
            // The row gets an empty label.
            SourceComparisonRow("", entry1, entry3, displayControl)
        } else {
            // propertyIncomeAllowance is filtered out of both sides. A missing old side becomes an
            // empty list, while a missing new side stays null.
            entryComparisonRows(
                entriesG = fpAAA?.getAllowances()?.getDataEntries()?.filterNot { it.key.matchesNameOrAlias("propertyIncomeAllowance") } ?: emptyList(),
                entriesH = newFpAAA?.getAllowances()?.getDataEntries()?.filterNot { it.key.matchesNameOrAlias("propertyIncomeAllowance") },
                displayControl = displayControl,
            )
        }
    }
}

@Composable
private fun AdjustmentsSection(
    fpAAA: PropertyAllowances.ForeignProperty?,
    newFpAAA: PropertyAllowances.ForeignProperty?,
    displayControl: DisplayControl,
) {
    Text("Adjustments", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // As with allowances, a missing old property gives an empty list and a missing new one
        // passes null.
        entryComparisonRows(
            entriesG = fpAAA?.getAdjustments()?.getEntries() ?: emptyList(),
            entriesH = newFpAAA?.getAdjustments()?.getEntries(),
            displayControl = displayControl,
        )
    }
}

private fun readFormState(state: MutableState<DisplayControl>): DisplayControl {
    return state.value
}

/**
 * Writing a MutableState makes the composables that read it recompose, which is how chip changes
 * take effect.
 */
private fun writeFormState(state: MutableState<DisplayControl>, displayControl: DisplayControl) {
    state.value = displayControl
}

// Renders each property on its own print page and hands the images to onPrint.
private fun emitPropertyRows(
    onPrint: (List<BufferedImage>) -> Unit,
    fpDetails: List<ForeignPropertyDetail>,
    fpAAADataModel: ForeignPropertyAllowances,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
) {
    // Produces one image per fpDetails entry by rendering the content limited to that single
    // property; an empty fpDetails sends an empty list to onPrint.
    val images = fpDetails.map { detail ->
        PrintUtil.renderToImage {
            FPAAAContent(
                fpAAADataModel = fpAAADataModel,
                fpDetails = listOf(detail),
                submissionProgress = submissionProgress,
                displayControl = displayControl.copy(isPrint = true),
            )
        }
    }
    onPrint(images)
}

private fun notifyCurrentDetails(fpAAADataModel: ForeignPropertyAllowances, function: (PropertyAllowances) -> Unit) {
    // Does nothing when the model has no result yet.
    fpAAADataModel.result?.let(function)
}
