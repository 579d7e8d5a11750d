/*
 * Shows a dialog for reviewing UK property annual allowances and adjustments, setting HMRC-held
 * values beside a pending data submission, with submit and print actions. ProcessUKPAAADialog
 * keeps the user's DisplayControl in remembered state and overrides its compareWithPrevious flag
 * from the model's confirmed state. It then hands that control to UKPAAAContent. UKPAAAContent
 * draws a title and the header row and stops early when there is nothing to show. Otherwise it
 * lays out the adjustments and allowances sections in a scrollable column beside a scrollbar.
 * Printing renders a second UKPAAAContent with isPrint set and default no-op callbacks.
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
fun ProcessUKPAAADialog(
    ukpAAADataModel: UkPropertyAnnualResult,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (UkPropertyAnnualData) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts with the two positional flags false and showUnchanged true; the state lives only
    // while this composable stays in composition, and chip changes come back through
    // onDisplayControlChange.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = true)) }
    // Comparison mode always follows the model's confirmed state
    val effectiveDisplayControl = displayControl.copy(compareWithPrevious = ukpAAADataModel.isConfirmed())

    // The dialog's own actions stay empty; the print and dismiss buttons are drawn through
    // UKPAAAContent's headerActions slot instead, which the print render leaves out.
    showAppDialog(
        "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = {},
        content = {
            UKPAAAContent(
                ukpAAADataModel,
                submissionProgress,
                effectiveDisplayControl,
                onDisplayControlChange = { displayControl = it },
                onSubmit = onSubmit,
                headerActions = {
                    DialogHeaderActions(
                        onPrint = {
                            // Renders the print version of the content to an image
                            onPrint(listOf(PrintUtil.renderToImage {
                                // Reuses effectiveDisplayControl, so the printed image follows the
                                // current filter choices, while the omitted callbacks fall back to
                                // no-ops.
                                UKPAAAContent(
                                    ukpAAADataModel,
                                    submissionProgress,
                                    effectiveDisplayControl.copy(isPrint = true)
                                )
                            }))
                        },
                        onDismiss = onDismiss
                    )
                }
            )
        }
    )
}

@Composable
fun UKPAAAContent(
    ukpAAADataModel: UkPropertyAnnualResult,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (UkPropertyAnnualData) -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {

    // One scroll state is shared by the content column and the VerticalScrollbar so both move
    // together.
    val rowScrollState = rememberScrollState()
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "UK Property Annual Allowances and Adjustments",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // The weighted spacer takes the free width, pushing the header actions to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }
        // Header row; stops here when it reports that nothing more should be shown
        if (!headerRow(
                ukpAAADataModel,
                submissionProgress,
                displayControl.isPrint,
                onSubmit = { ukpAAADataModel.ukPropertyData?.let(onSubmit) }
            )
        )
            return

        // Without HMRC data there is nothing to show
        val (hmrcData, dataSubmissionData) = ukpAAADataModel.submissions
        // Column is an inline function, so these returns leave UKPAAAContent entirely. The
        // data-submission half may still be null and is passed on unchanged to both sections.
        if (hmrcData == null) {
            return
        }

        // A non-null HMRC object can still report no HMRC data, so this check runs after the null
        // check.
        if (!ukpAAADataModel.hasDataSubmissionData && !ukpAAADataModel.hasHmrcData) {
            Spacer(modifier = Modifier.height(8.dp))
            TitleMedium("No UK Property Annual Allowances and Adjustments data has been declared")
            return
        }

        // --- Display Control Row ---
        val sourceTitle = if (ukpAAADataModel.isConfirmed()) "Old Value -> New Value" else "Value"
        // The fourth argument picks the filter chip offered. A confirmed model sets
        // compareWithPrevious, giving the column "Old Value -> New Value" and the "hideNotPresent"
        // chip; otherwise the column is "Value" with "hideUnchanged".
        dataTitleChipButtonsRow(
            listOf("Description", sourceTitle, "Ref"),
            displayControl,
            onDisplayControlChange,
            if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf("hideUnchanged")
        )
        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rowScrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The Submitted On row appears only when HMRC returns a submission date, and it is
                // labelled with HMRC as its source.
                hmrcData.getSubmittedOn()?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    SourceValueRow(
                        "Submitted On",
                        DateFormatter.formatDate(it),
                        "HMRC",
                        displayControl,
                    )
                }
                AdjustmentsSection(hmrcData, dataSubmissionData, displayControl)
                AllowancesSection(hmrcData, dataSubmissionData, displayControl)
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(rowScrollState),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(16.dp)
                    .fillMaxHeight()
            )
        }
    }
}

@Composable
private fun AllowancesSection(
    ukpAAA: UkPropertyAnnualData?,
    newUkpAAA: UkPropertyAnnualData?,
    displayControl: DisplayControl
) {

    Text(
        text = "Allowances",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )

    Column(modifier = Modifier.padding(start = 16.dp)) {
        val newHas = newUkpAAA?.hasPropertyIncomeAllowance() == true
        val hmrcHas = ukpAAA?.hasPropertyIncomeAllowance() == true

        // Shows a single property income allowance row when the submission claims it, or when HMRC
        // has it and there is no submission. Example: HMRC has it and a submission without it
        // exists, so newHas is false, newUkpAAA is non-null, and the full entry list is compared
        // instead.
        if (!newHas && (!hmrcHas || newUkpAAA != null)) {
            // The HMRC side falls back to an empty list, while the submission side stays null when
            // there is no submission.
            entryComparisonRows(
                entriesG = ukpAAA?.getAllowances()?.getDataEntries() ?: listOf(),
                entriesH = newUkpAAA?.getAllowances()?.getDataEntries(),
                displayControl = displayControl
            )
        } else {
            val hmrcEntry = ukpAAA?.getAllowances()?.getDataEntry("propertyIncomeAllowance")
            val dataSubmissionEntry = newUkpAAA?.getAllowances()?.getDataEntry("propertyIncomeAllowance")
            // An empty label is passed, so the row relies on the section heading above it.
            SourceComparisonRow("", hmrcEntry, dataSubmissionEntry, displayControl)
        }
    }
}

@Composable
private fun AdjustmentsSection(
    ukpAAA: UkPropertyAnnualData?,
    newUkpAAA: UkPropertyAnnualData?,
    displayControl: DisplayControl
) {

    Text(
        text = "Adjustments",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )

    Column(modifier = Modifier.padding(start = 16.dp)) {
        // Adjustments always use the full entry comparison and have no single-entry case like the
        // allowances section.
        entryComparisonRows(
            entriesG = ukpAAA?.getAdjustments()?.getEntries() ?: listOf(),
            entriesH = newUkpAAA?.getAdjustments()?.getEntries(),
            displayControl = displayControl
        )
    }
}
