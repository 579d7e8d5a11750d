/*
 * Shows a screen that compares the UK Dividends held in HMRC records with the file's own data for
 * one account and obligation, and lets the user refresh or update HMRC. UKDividendsTab owns the
 * display-control state and the print callback. It hands both to UKDividendsContent, which draws
 * the header, the status and action row, any error, and the scrollable comparison rows. Printing
 * renders the same UKDividendsContent off screen with isPrint set, so on-screen and printed
 * layouts come from one function.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
 * Present the UK Dividends data Comparison or the Changes to those Dividends
 */
@Composable
fun UKDividendsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    ukDividendsDataModel: UkDividendsComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model, such as while data is still loading, counts as not matching.
    val isDataMatch = ukDividendsDataModel?.isDataMatch() ?: false

    // Remembered without keys, so the initial showUnchanged is taken from isDataMatch at first
    // composition only; later changes in match state do not reset the stored value.
    var displayControl by remember {
        mutableStateOf(
            DisplayControl(
                false,
                false,
                showUnchanged = isDataMatch,
            )
        )
    }

    // when the data matches, unchanged entries are always shown
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !isDataMatch,
        showUnchanged = isDataMatch || displayControl.showUnchanged
    )

    // The stored displayControl is only changed through onDisplayControlChange. What is shown is
    // the effective copy, so the match-driven overrides are applied again on every recomposition.
    UKDividendsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        ukDividendsDataModel = ukDividendsDataModel,
        displayControl = effectiveDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = remember(
                    onPrint,
                    activeAccount,
                    obligation,
                    ukDividendsDataModel,
                    effectiveDisplayControl
                ) {
                    {
                        // The print content is built with default no-op callbacks and no header
                        // actions. The remember keys rebuild this lambda whenever the data or the
                        // effective display settings change, so a print reflects the current view.
                        onPrint(
                            listOf(
                                PrintUtil.renderToImage {
                                    UKDividendsContent(
                                        activeAccount = activeAccount,
                                        obligation = obligation,
                                        ukDividendsDataModel = ukDividendsDataModel,
                                        displayControl = effectiveDisplayControl.copy(
                                            isPrint = true
                                        )
                                    )
                                }
                            )
                        )
                    }
                },
                onDismiss = onClose
            )
        }
    )
}

/**
 * Used both interactively and for print rendering. When displayControl.isPrint is true, it adds
 * page margins and leaves out the header actions and the HMRC button.
 */
@Composable
private fun UKDividendsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    ukDividendsDataModel: UkDividendsComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    // This one scroll state drives both the scrolling column and the VerticalScrollbar below,
    // which keeps them in step.
    val scrollState = rememberScrollState()
    // With a null model, both errors are null, so the loading case falls through to the progress
    // indicator further down.
    val dataError = ukDividendsDataModel?.getDataError()
    val hmrcError = ukDividendsDataModel?.getHmrcError()
    val isDataMatch = ukDividendsDataModel?.isDataMatch() ?: false

    // The extra padding applies only when printing, giving the rendered image page margins.
    Column(modifier = Modifier.fillMaxSize()
        .then(
            if (displayControl.isPrint)
                Modifier.padding(top = 64.dp, start = 64.dp, end = 32.dp)
            else Modifier
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "UK Dividends",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)

            // A weighted spacer pushes the header actions to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))

            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp)
                    .widthIn(max = 400.dp)
            ) {
                LabelledValue(label = "NI#", value = activeAccount.nino)
                LabelledValue(label = "Period", value = obligation.period)
                LabelledValue(label = "Due by", value = obligation.dueBy)
                LabelledValue(label = "Status", value = obligation.status)
            }

            // the HMRC records can only be refreshed when there is no error
            if (dataError == null && hmrcError == null && ukDividendsDataModel != null) {

                val buttonText: String
                val displayText: String

                if (isDataMatch) {
                    buttonText = "Refresh"
                    displayText = "\u2705 HMRC records match my file data"
                } else {
                    buttonText = "Update HMRC Records"
                    displayText = "\u274c HMRC records need updating"
                }
                // In print, only the status text appears. A button has no use on paper.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))

                    Button(
                        onClick = { onUpdateHMRC() }
                    ) {
                        Text(buttonText)
                    }
                }

                Text(
                    modifier = Modifier.padding(start = 16.dp),
                    text = displayText
                )
            }

        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row is an inline composable, so this return leaves UKDividendsContent entirely. On a
            // load error nothing below is drawn, not even the progress indicator or the table. The
            // load error is checked before the HMRC error, so it wins when both are set.
            if (dataError != null) {
                ErrorSection("UK Dividends data load error :", dataError)
                return
            }
            if (hmrcError != null) {
                ErrorSection("UK Dividends data HMRC fetch error :", hmrcError)
                return
            }
        }

        // With no errors and no model yet, a spinner is shown in place of the table.
        if (ukDividendsDataModel == null) CircularProgressIndicator()
        else {
            // When the records match, one value per entry is shown. Otherwise each cell pairs the
            // old value with the new one.
            val valueTitle = if (isDataMatch ) "Value" else "Old Data -> New Data"
            // The last argument picks which chip the row offers: "hideUnchanged" when the data
            // matches and "hideNotPresent" when it does not. Chip presses come back as a new
            // DisplayControl through onDisplayControlChange.
            DataTitleChipButtonsRow(
                listOf<String>("Description", valueTitle, "Ref"),
                displayControl,
                onDisplayControlChange,
                if (isDataMatch) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // The weight gives the scrolling area only the height left after the header rows.
            // Without a bounded height, verticalScroll would have nothing to scroll within.
            Box(modifier = Modifier.weight(1f)) {

                Column(modifier = Modifier
                    .padding(
                        top = 0.dp,
                        start = 16.dp,
                        end = 16.dp,
                        bottom = 2.dp
                    )
                    .verticalScroll(scrollState)
                ) {

                    if (ukDividendsDataModel.bothEmpty()) {
                        Text("No UK Dividends have been declared")
                    } else {
                        // A side whose result is missing or failed counts as an empty set. For
                        // example, if HMRC holds nothing but the file has two entries, every row
                        // shows as present only in the file data.
                        val hmrcEntries = ukDividendsDataModel.hmrcDividends.getOrNull()?.getDataEntries() ?: setOf()
                        val dataEntries = ukDividendsDataModel.dataDividends.getOrNull()?.getDataEntries() ?: setOf()

                        TitleMedium(s = "Dividends")

                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // The empty first argument means the rows are not grouped under any
                            // further label beyond the "Dividends" title above.
                            entryComparisonRows(
                                "", hmrcEntries, dataEntries, displayControl
                            )
                        }
                    }
                    // The trailing gap keeps the last row clear of the bottom edge when scrolled
                    // fully down.
                    Spacer(Modifier.height(16.dp))
                }

                // Aligned to the end of the Box and overlaid on the column, so it does not take
                // width from the rows.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}
