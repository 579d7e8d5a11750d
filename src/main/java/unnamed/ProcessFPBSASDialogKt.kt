/*
 * Shows a foreign property adjustable summary submission in a Compose dialog with two views,
 * calculations and adjustments, and renders it to images for printing. ProcessFPBSASDialog holds
 * two pieces of state: the selected view name and a DisplayControl. DialogContent reads that state
 * and passes it to FpbsasContent, along with callbacks that write changes back. FpbsasContent
 * draws the title, header row, tab row, filter chips and a scrollable section, and picks
 * AdjustableSummarySection or AdjustmentsSection by the view name. Printing goes through
 * emitSections, which copies the current DisplayControl with isPrint set and renders each panel
 * through the same FpbsasContent path, without header actions.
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
import java.util.AbstractMap

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.MapType
import uk.co.norviria.pcmtd.data.ValueMap

@Composable
fun ProcessFPBSASDialog(
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (Adjustments) -> Unit,
    onDismiss: () -> Unit
) {
    val isCalc = fpBSASDataModel.hasSalesText
    // The dialog starts on the calculations view when the submission has sales text, otherwise on
    // adjustments. Because remember is keyed on that flag, a change in the flag between
    // recompositions creates a fresh state and resets the view.
    val displayTypeState = remember(isCalc) {
        mutableStateOf(
            if (fpBSASDataModel.hasSalesText) "calculations" else "adjustments"
        )
    }
    // Both DisplayControl flags start false. This state survives recomposition and is the base
    // that emitSections copies when printing.
    val displayControlState = remember {
        mutableStateOf(
            DisplayControl(
                false, false
            )
        )
    }
    // The dialog's actions slot is left empty; the print and dismiss controls arrive through
    // FpbsasContent's headerActions instead.
    showAppDialog(
        "Process Foreign Property Business Source Adjustable Summary",
        width = 1200.dp, height = 1000.dp,
        onDismiss = onDismiss,
        actions = { }
    ) {
        DialogContent(
            fpBSASDataModel, submissionProgress, displayTypeState, onPrint, displayControlState,
            onSubmit, onDismiss
        )
    }
}

/**
 * Serves both the dialog and each printed page. fpDetails defaults to all properties, but an
 * adjustments print page passes only its own pair. The no-op default callbacks let the print
 * panels call this without any state.
 */
@Composable
fun FpbsasContent(
    fpBSASDataModel: ForeignPropertySubmission,
    displayType: String,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    fpDetails: List<ForeignPropertyDetail> = fpBSASDataModel.foreignProperties,
    onDisplayControlChange: (DisplayControl) -> Unit = { },
    onDisplayTypeChange: (String) -> Unit = { },
    onSubmit: (Adjustments) -> Unit = { },
    headerActions: @Composable () -> Unit = { }
) {
    // The column and the scrollbar share this state, so they scroll together.
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    Column(Modifier.fillMaxSize()) {
        // Printed calculation pages leave out the title and header row
        if (displayType == "adjustments" || !isPrint) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Foreign Property Business Source Adjustable Summary",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.weight(1f))
                // Header actions are left out when printing, so the print and dismiss controls do
                // not appear on rendered pages.
                if (!isPrint) {
                    headerActions()
                }
            }

            // Keyed on the model and onSubmit, so the same lambda instance is reused until either
            // changes.
            val onHeader = remember(fpBSASDataModel, onSubmit) { { forwardAdjustments(fpBSASDataModel, onSubmit) } }
            val shouldContinue = BSASHeaderRow(
                fpBSASDataModel, submissionProgress, isPrint, onHeader
            )
            // A false result from BSASHeaderRow ends composition here, so no tabs, filters or
            // sections are drawn.
            if (!shouldContinue) {
                return
            }
        }
        // Without sales data nothing below the header is drawn. On a printed calculations page,
        // where the header is skipped, this leaves the page blank.
        val summary = fpBSASDataModel.salesData ?: return
        BSASTabRow(
            displayType,
            if (summary.adjustedSummaryCalculation == null) "Adjustable Summary Calculation" else "Adjusted Summary Calculation",
            isPrint, onDisplayTypeChange
        )
        val isAdjustments = displayType == "adjustments"
        // For example, the calculations view with sales text and an adjusted calculation present
        // gives an old -> new column and the hideNotPresent chip. The adjustments view always gets
        // a plain Value column and hideUnchanged.
        val showChanges =
            !isAdjustments && (fpBSASDataModel.hasSalesText && summary.adjustedSummaryCalculation != null)
        val valueHeader = if (showChanges) "Old Value -> New Value" else "Value"
        dataTitleChipButtonsRow(
            listOf("Description", valueHeader, "Ref"),
            displayControl, onDisplayControlChange,
            if (showChanges) listOf("hideNotPresent") else listOf("hideUnchanged")
        )
        Row(verticalAlignment = Alignment.Top) {
            Column(
                Modifier.weight(1f).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (isAdjustments) {
                    AdjustmentsSection(
                        fpBSASDataModel.finalReturn, fpDetails, displayControl
                    )
                } else {
                    // Copying turns compareWithPrevious on or off for this section alone, without
                    // touching the dialog's stored DisplayControl.
                    AdjustableSummarySection(
                        summary.adjustableSummaryCalculation,
                        summary.adjustedSummaryCalculation, fpBSASDataModel.foreignProperties,
                        displayControl.copy(
                            compareWithPrevious = showChanges
                        )
                    )
                }
            }
            val adapter = rememberScrollbarAdapter(scrollState)
            VerticalScrollbar(
                adapter, Modifier.padding(start = 8.dp).width(16.dp)
                    .fillMaxHeight()
            )
        }
    }
}

@Composable
private fun AdjustableSummarySection(
    adjustable: FpbsAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: FpbsAdjustableSummary.AdjustedSummaryCalculation?,
    fpDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl
) {
    // In print, entries matching countryLevelDetail by name or alias are dropped from both
    // calculations; on screen every entry is kept.
    val keep: (Map.Entry<ValueMap, *>) -> Boolean =
        if (displayControl.isPrint) {
            { isNotCountryLevel(it) }
        } else {
            { acceptAllEntries(it) }
        }
    // Each set is null when its calculation is null, and it is passed to diffSets that way.
    val adjustableEntries = adjustable?.dataEntries?.filter(keep)?.toSet()
    val adjustedEntries = adjusted?.dataEntries?.filter(keep)?.toSet()
    Column(Modifier.padding(start = 16.dp)) {
        // The rows are copied to a mutable list so property rows can be overwritten in place by
        // index.
        val rows = diffSets(adjustableEntries, adjustedEntries, 0).toMutableList()
        // Records each row holding a propertyId entry together with its position, so the loop
        // below can replace that row.
        val pairs = rows.mapIndexedNotNull { index, row ->
            row.findEntryByName("propertyId")?.let {
                index to it
            }
        }
        // Replace each property id row with the property's name
        for ((index, entry) in pairs) {
            val value = entry.value
            if (value != null) {
                // The id's string form is matched against each property's id. A null value, or an
                // id that matches no property, leaves the row unchanged.
                val detail =
                    fpDetails.firstOrNull { it.propertyId == value.toString() }
                if (detail != null) {
                    val map =
                        ValueMap("propertyName", mapType = MapType.LABEL, dataType = DataType.STRING)
                    // The new row has no left side and shows the name as a label string on the
                    // right. It keeps the id cell's reference and path, so it still points at the
                    // same source cell.
                    rows[index] = rows[index].copy(
                        lhs = null,
                        rhs = AbstractMap.SimpleEntry(
                            map,
                            StringCell(
                                detail.propertyName,
                                value.cellReference, value.path
                            )
                        )
                    )
                }
            }
        }
        SourceComparisonRows(rows, displayControl = displayControl)
    }
}

@Composable
private fun AdjustmentsSection(
    adjustments: Adjustments?,
    fpDetails: List<ForeignPropertyDetail>,
    displayControl: DisplayControl
) {
    Text(
        "Adjustments",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    Column(Modifier.padding(start = 16.dp)) {
        // Three cases are handled: no adjustments at all, a complete set that shows only its
        // zeroAdjustments entry (an empty list when that entry is absent), or per-property
        // details.
        if (adjustments == null) {
            Text("No adjustments have been made")
        } else if (adjustments.isComplete) {
            val zeroAdjustments =
                adjustments.getDataEntry("zeroAdjustments")
            val collection =
                if (zeroAdjustments != null) {
                    listOf(zeroAdjustments)
                } else {
                    emptyList()
                }
            entryComparisonRows(entriesG = collection, entriesH = null, displayControl = displayControl)
        } else {
            val propertyLevelDetails = adjustments.propertyLevelDetails
            if (propertyLevelDetails.isEmpty()) {
                Text("No property adjustments have been made")
            } else {
                // If two details share a propertyId, the later one wins. Looping over fpDetails
                // keeps the submission's property order and names. It also skips properties
                // without adjustments and any adjustments whose id is not in fpDetails, so a print
                // page shows only its own properties.
                val byPropertyId = propertyLevelDetails.associateBy { it.propertyId }
                for (detail in fpDetails) {
                    val propertyAdjustments =
                        byPropertyId[detail.propertyId] ?: continue
                    TitleLarge("Property : " + detail.propertyName)
                    BSASAdjustmentRows(
                        "Income", propertyAdjustments.income?.dataEntries, displayControl
                    )
                    // Null expenses count as not consolidated.
                    val consolidated =
                        propertyAdjustments.expenses?.hasConsolidatedExpenses() ?: false
                    // Keeps only the consolidatedExpenses entry when the property is consolidated,
                    // and every other entry when it is not, so the two kinds never appear
                    // together. The result is null when there are no expenses.
                    val expenses = propertyAdjustments.expenses?.dataEntries?.filter {
                        ValueMatcher.matchesNameOrAlias(
                            it.key,
                            "consolidatedExpenses"
                        ) == consolidated
                    }
                    BSASAdjustmentRows("Expenses", expenses, displayControl)
                    // Additions are shown only for properties not using consolidated expenses.
                    if (!consolidated) {
                        BSASAdjustmentRows(
                            "Additions", propertyAdjustments.additions?.dataEntries, displayControl
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Thin accessors over the dialog's state holders. DialogContent reads through them and its
 * callbacks write through them.
 */
private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readControl(state: MutableState<DisplayControl>): DisplayControl = state.value

private fun writeControl(state: MutableState<DisplayControl>, displayControl: DisplayControl) {
    state.value = displayControl
}

/**
 * On-screen filter, so no summary entry is hidden.
 */
private fun acceptAllEntries(entry: Map.Entry<ValueMap, *>): Boolean = true

private fun isNotCountryLevel(entry: Map.Entry<ValueMap, *>): Boolean =
    !ValueMatcher.matchesNameOrAlias(entry.key, "countryLevelDetail")

/**
 * Sends the submission's finalReturn adjustments to onSubmit; nothing happens when finalReturn is
 * null.
 */
private fun forwardAdjustments(
    fpBSASDataModel: ForeignPropertySubmission,
    onSubmit: (Adjustments) -> Unit
) {
    val pending = fpBSASDataModel.finalReturn
    if (pending != null) {
        onSubmit(pending)
    }
}

// One adjustments page per two properties, then the calculations page
private fun emitSections(
    onPrint: (List<BufferedImage>) -> Unit,
    state: MutableState<DisplayControl>,
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus
) {
    // Copying leaves the on-screen control unchanged while every page renders with isPrint set.
    // For example, five properties chunk into 2, 2 and 1, giving three adjustments pages plus one
    // calculations page, four images in all. With no properties, only the calculations page is
    // produced.
    val printControl = readControl(state).copy(isPrint = true)
    val images = mutableListOf<BufferedImage>()
    for (details in fpBSASDataModel.foreignProperties.chunked(2)) {
        images.add(
            PrintUtil.renderToImage {
                AdjustmentsPanel(fpBSASDataModel, submissionProgress, printControl, details)
            }
        )
    }
    images.add(
        PrintUtil.renderToImage {
            CalculationsPanel(fpBSASDataModel, submissionProgress, printControl)
        }
    )
    onPrint(images.toList())
}

@Composable
private fun DialogBody(
    onPrint: (List<BufferedImage>) -> Unit,
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus,
    onDismiss: () -> Unit,
    state: MutableState<DisplayControl>
) {
    // emitSections reads displayControlState when the print action runs, not at composition, so
    // printing uses the filters in effect at that moment.
    DialogHeaderActions(
        { emitSections(onPrint, state, fpBSASDataModel, submissionProgress) }, onDismiss
    )
}

@Composable
private fun DialogContent(
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus,
    displayTypeState: MutableState<String>,
    onPrint: (List<BufferedImage>) -> Unit,
    displayControlState: MutableState<DisplayControl>,
    onSubmit: (Adjustments) -> Unit,
    onDismiss: () -> Unit
) {
    // Reading the state values here subscribes this composable to them, so a tab or chip change
    // recomposes it with the new values.
    val displayType = readText(displayTypeState)
    val displayControl = readControl(displayControlState)
    FpbsasContent(
        fpBSASDataModel, displayType, submissionProgress, displayControl,
        onDisplayControlChange = { control: DisplayControl ->
            writeControl(
                displayControlState, control
            )
        },
        onDisplayTypeChange = { type: String ->
            writeText(
                displayTypeState, type
            )
        },
        onSubmit = onSubmit,
        headerActions = { DialogBody(onPrint, fpBSASDataModel, submissionProgress, onDismiss, displayControlState) }
    )
}

@Composable
private fun CalculationsPanel(
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl
) {
    // Used by emitSections for the final page: a fixed calculations view over all properties, with
    // the default callbacks.
    FpbsasContent(
        fpBSASDataModel,
        "calculations",
        submissionProgress,
        displayControl
    )
}

@Composable
private fun AdjustmentsPanel(
    fpBSASDataModel: ForeignPropertySubmission,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    fpDetails: List<ForeignPropertyDetail>
) {
    // Used by emitSections for one adjustments page, limited to the properties passed in.
    FpbsasContent(
        fpBSASDataModel,
        "adjustments",
        submissionProgress,
        displayControl,
        fpDetails
    )
}
