package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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

/**
 * Composable that displays the Foreign Incomes declaration tab.
 *
 * @param activeAccount Active account for whom the display is done.
 * @param obligation Tax year or quarter obligation object.
 * @param foreignIncomesDataModel Foreign Incomes data model.
 * @param onUpdateHMRC Executed on a click of the Update HMRC button.
 * @param onPrint Handles on print actions. Print image(s) list is passed.
 * @param onClose Handles the close action of the header.
 */
@Composable
fun ForeignIncomesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    foreignIncomesDataModel: ForeignIncomeDataModel?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model (still loading) counts as not matching, so the view starts in compare mode
    // until data arrives.
    val matchingData = foreignIncomesDataModel?.isMatching() ?: false
    // Holds only the user's own toggles. The initial showUnchanged is read once, on first
    // composition, and later changes to matchingData do not reset it.
    var controlState: DisplayControl by
        remember { mutableStateOf(DisplayControl(false, false, showUnchanged = matchingData)) }
    // Derived on every recomposition. When the data matches, compare mode is forced off and
    // unchanged rows are always shown. Otherwise compare mode is forced on and showUnchanged
    // follows the user's toggle.
    val displayControl: DisplayControl = controlState.copy(
        compareWithPrevious = !matchingData,
        showUnchanged = matchingData || controlState.showUnchanged
    )

    ForeignIncomesContent(
        activeAccount = activeAccount,
        obligation = obligation,
        foreignIncomesDataModel = foreignIncomesDataModel,
        displayControl = displayControl,
        onDisplayControlChange = remember { { value: DisplayControl -> controlState = value } },
        onUpdateHMRC = onUpdateHMRC,
        headerActions =
            {
                // Dialog header
                // Print action - renders the print layout to an image and passes it to onPrint.
                val onPreview = remember(onPrint, activeAccount, obligation, foreignIncomesDataModel, displayControl) {
                    {
                        // The print copy is the same content with isPrint set, so header actions
                        // and the Update button drop out and the default no-op callbacks apply.
                        // displayControl is a remember key, so the image reflects the toggles in
                        // force when printing.
                        onPrint(listOf(PrintUtil.renderToImage {
                            // Print layout of the content
                            ForeignIncomesContent(
                                activeAccount = activeAccount,
                                obligation = obligation,
                                foreignIncomesDataModel = foreignIncomesDataModel,
                                displayControl = displayControl.copy(isPrint = true)
                            )
                        }))
                    }
                }
                DialogHeaderActions(onPrint = onPreview, onDismiss = onClose)
            }
    )
}

// Main content composable for Foreign Incomes obligations
@Composable
private fun ForeignIncomesContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    foreignIncomesDataModel: ForeignIncomeDataModel?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    // Get the scroll state to be used by data list
    val scrollState = rememberScrollState()

    // Error message (data or HMRC), if any
    val dataFetchError: String? = foreignIncomesDataModel?.dataError
    val hmrcError: String? = foreignIncomesDataModel?.hmrcError
    val isMatching = foreignIncomesDataModel?.isMatching() ?: false

    val printPadding = when {
        // Extra margins keep printed content clear of the page edges. On screen no padding is
        // added.
        displayControl.isPrint -> Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
        else -> Modifier
    }

    Column(modifier = Modifier.fillMaxSize().then(printPadding)) {

        // Title row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Foreign Income",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(s = activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        // Header row with obligation details & Update HMRC button
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue(label = "NI#", value = activeAccount.nino)
                LabelledValue(label = "Period", value = obligation.period)
                LabelledValue(label = "Due by", value = obligation.dueBy)
                LabelledValue(label = "Status", value = obligation.status)
            }
            // Update HMRC button & match status, shown only when no error occurred
            if (foreignIncomesDataModel != null && dataFetchError == null && hmrcError == null) {
                // first is the button label, second is the status line.
                val buttonTitle = when (isMatching) {
                    true -> Pair("Refresh", "✅ HMRC records match my file data")
                    false -> Pair("Update HMRC Records", "❌ HMRC records need updating")
                }
                // In print only the button is left out. The match status text still appears.
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    // Keyed on onUpdateHMRC so the click lambda is rebuilt only when the callback
                    // changes.
                    Button(onClick = remember(onUpdateHMRC) { { onUpdateHMRC.invoke() } }) {
                        Text(buttonTitle.first)
                    }
                }
                Text(text = buttonTitle.second, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A data load error takes precedence, and only one error is shown at a time.
            if (dataFetchError != null) {
                // Error message occurred. Display it
                ErrorSection("Foreign Incomes data load error :", dataFetchError)
            } else if (hmrcError != null) {
                ErrorSection("Foreign Incomes data HMRC fetch error :", hmrcError)
            }
        }
        // Once any error is shown, the loading indicator and data list are never drawn, even if
        // partial data exists.
        if (dataFetchError != null || hmrcError != null) {
            return
        }

        // NULL data model means User data fetch in progress
        // Display the progress bar
        if (foreignIncomesDataModel == null) {
            // Errors come from the model, so a null model always reaches here and shows progress
            // rather than an error.
            CircularProgressIndicator()
        } else {
            // Data column titles & display controls
            DataTitleChipButtonsRow(
                listOf("Description", if (isMatching) "Value" else "Old Data -> New Data", "Ref"),
                displayControl,
                onDisplayControlChange,
                if (isMatching) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // Data list takes up whatever is left vertically
            // Independently scrollable vertically
            Box(modifier = Modifier.weight(1f)) {
                // The enclosing Box takes the remaining height, so only this list scrolls while
                // the title and header rows stay fixed.
                Column(
                    modifier =
                        Modifier
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                            .verticalScroll(scrollState)
                ) {
                    // Shown both when no incomes exist and when there is simply nothing to
                    // compare.
                    if (!foreignIncomesDataModel.hasAnyData()) {
                        Text(text = "No Foreign Incomes have been declared")
                    } else {
                        // A result with no value becomes an empty set, so entries present on only
                        // one side still appear in the comparison.
                        val hmrcDataEntry = foreignIncomesDataModel.hmrcIncomes.getOrNull()?.getDataEntries() ?: setOf()
                        val dataEntry = foreignIncomesDataModel.dataIncomes.getOrNull()?.getDataEntries() ?: setOf()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            entryComparisonRows("", hmrcDataEntry, dataEntry, displayControl)
                        }
                    }
                }
                // The scrollbar
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
