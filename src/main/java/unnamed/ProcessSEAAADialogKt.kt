/*
 * Shows a Compose dialog that lists self-employment annual allowances, adjustments and
 * non-financial entries as rows of description, value and reference, pairing entries from the
 * first submission with those from the second. ProcessSEAAADialog keeps the user's display toggles
 * in remembered state and derives compareWithPrevious from whether the model is confirmed. It then
 * hands everything to SEAAAContent, which draws the title, a header row, a chip row and three
 * scrollable sections. Printing renders SEAAAContent again through PrintUtil.renderToImage with
 * isPrint set, which leaves out the header actions.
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
fun ProcessSEAAADialog(
    seAAADataModel: AnnualSummaryResult,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (AnnualAllowAndAdjust) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts with the first two flags false and cell references shown; only onDisplayControlChange
    // writes to it, from the chip row.
    var state by remember { mutableStateOf(DisplayControl(false, false, showCellRef = true)) }

    // Recomputed on every recomposition, so whatever compareWithPrevious the chip row stores in
    // state is overridden by isConfirmed, while the other toggles pass through unchanged.
    val displayControl = state.copy(compareWithPrevious = seAAADataModel.isConfirmed())

    showAppDialog(
        title = "Process Annual Allowances and Adjustments",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = {},
        content = {
            SEAAAContent(
                seAAADataModel = seAAADataModel,
                submissionProgress = submissionProgress,
                displayControl = displayControl,
                onDisplayControlChange = { state = it },
                onSubmit = onSubmit,
                headerActions = {
                    DialogHeaderActions(
                        onPrint = {
                            onPrint(
                                listOf(
                                    PrintUtil.renderToImage {
                                        // Passes no callbacks, so the defaulted no-op lambdas
                                        // apply, and isPrint = true keeps headerActions out of the
                                        // printed image.
                                        SEAAAContent(
                                            seAAADataModel = seAAADataModel,
                                            submissionProgress = submissionProgress,
                                            displayControl = displayControl.copy(isPrint = true)
                                        )
                                    }
                                )
                            )
                        },
                        onDismiss = onDismiss
                    )
                }
            )
        }
    )
}

/**
 * Draws the whole body; it stops early at several points, so the sections appear only when the
 * header, the first submission and the data flags all allow it.
 */
@Composable
private fun SEAAAContent(
    seAAADataModel: AnnualSummaryResult,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onSubmit: (AnnualAllowAndAdjust) -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint

    Column(Modifier.fillMaxSize()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${seAAADataModel.summary.description} Annual Allowances and Adjustments",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            if (!isPrint) headerActions()
        }

        // Keyed on the model and onSubmit so the same lambda instance is reused across
        // recompositions until either changes.
        val onPublish = remember(seAAADataModel, onSubmit) {
            {
                // Submits only when annualSummary is non-null; otherwise the click does nothing.
                seAAADataModel.annualSummary?.let { onSubmit(it) }
                // Makes the lambda return Unit instead of the nullable result of let.
                Unit
            }
        }

        // When headerRow returns false, nothing below the header is drawn.
        if (!headerRow(seAAADataModel, submissionProgress, isPrint, onPublish)) return

        val nonNullSeAAAPair = seAAADataModel.submissions
        // The first submission is required; the second may be null and is passed on to each
        // section as the newer side.
        val nonNullSeAAA = nonNullSeAAAPair.first ?: return

        // Checked after the null return, so a missing first submission shows no message at all.
        if (!seAAADataModel.hasDataSubmissionData && !seAAADataModel.hasHmrcData) {
            Spacer(Modifier.height(8.dp))
            TitleMedium("No Self-Employment Annual Allowances and Adjustments data has been declared")
            return
        }
        // A confirmed model shows old and new values in one column, hence the arrow label.
        val header = if (seAAADataModel.isConfirmed()) "Old Value -> New Value" else "Value"
        // The filter chip offered follows compareWithPrevious, which itself follows isConfirmed:
        // confirmed models get hideNotPresent, others hideUnchanged.
        dataTitleChipButtonsRow(
            listOf("Description", header, "Ref"),
            displayControl,
            onDisplayControlChange,
            listOf(if (displayControl.compareWithPrevious) "hideNotPresent" else "hideUnchanged")
        )

        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                AdjustmentsSection(nonNullSeAAA, nonNullSeAAAPair.second, displayControl)
                AllowancesSection(nonNullSeAAA, nonNullSeAAAPair.second, displayControl)
                NonFinancialsSection(nonNullSeAAA, nonNullSeAAAPair.second, displayControl)
            }
            // Shares scrollState with the column on its left, so the bar tracks and drives the
            // same scroll position.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(16.dp)
                    .fillMaxHeight()
            )
        }
    }
}

/**
 * Shows either the single trading income allowance row or every allowance entry, never both.
 */
@Composable
private fun AllowancesSection(
    seAAA: AnnualAllowAndAdjust?,
    newSeAAA: AnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text(
        "Allowances",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )

    Column(Modifier.padding(start = 16.dp)) {
        // True when the newer submission has the allowance, or when there is no newer submission
        // and the older one has it; for example, older has it but a newer one exists without it,
        // so the full list is shown.
        val hasTradingIncomeAllowance = newSeAAA?.hasTradingIncomeAllowance() == true ||
                (seAAA?.hasTradingIncomeAllowance() == true && newSeAAA == null)

        if (hasTradingIncomeAllowance) {
            // The empty label leaves the row's description to SourceComparisonRow, which receives
            // the same key from each side.
            SourceComparisonRow(
                "",
                seAAA?.allowances?.getDataEntry("tradingIncomeAllowance"),
                newSeAAA?.allowances?.getDataEntry("tradingIncomeAllowance"),
                displayControl
            )
        } else {
            // The older side falls back to an empty list, while the newer side stays null when
            // that submission or its allowances are absent.
            entryComparisonRows(
                entriesG = seAAA?.allowances?.getDataEntries() ?: emptyList(),
                entriesH = newSeAAA?.allowances?.getDataEntries(),
                displayControl = displayControl
            )
        }
    }
}

@Composable
private fun AdjustmentsSection(
    seAAA: AnnualAllowAndAdjust?,
    newSeAAA: AnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text(
        "Adjustments",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )

    Column(Modifier.padding(start = 16.dp)) {
        // Same pairing as for allowances: the older entries default to empty and the newer entries
        // may be null.
        entryComparisonRows(
            entriesG = seAAA?.adjustments?.getDataEntries() ?: emptyList(),
            entriesH = newSeAAA?.adjustments?.getDataEntries(),
            displayControl = displayControl
        )
    }
}

@Composable
private fun NonFinancialsSection(
    seAAA: AnnualAllowAndAdjust?,
    newSeAAA: AnnualAllowAndAdjust?,
    displayControl: DisplayControl
) {
    Text(
        "Non Financials",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )

    Column(Modifier.padding(start = 16.dp)) {
        // Uses the same pairing of older and newer entries as the other two sections.
        entryComparisonRows(
            entriesG = seAAA?.nonFinancials?.getDataEntries() ?: emptyList(),
            entriesH = newSeAAA?.nonFinancials?.getDataEntries(),
            displayControl = displayControl
        )
    }
}
