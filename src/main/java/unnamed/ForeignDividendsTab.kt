/*
 * Renders a foreign-dividends obligation for one account, comparing dividend entries held by HMRC
 * with those read from file data. ForeignDividendsTab keeps the user's display choices in
 * remembered state and derives the effective controls from whether the two sources agree. It then
 * hands them to ForeignDividendsContent, which draws the header, the summary card, any load or
 * fetch error, and the comparison rows. Printing renders the same content again to an image with
 * isPrint set, which drops the interactive controls and adds page margins.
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
import unnamed.ValueMatcher.matchesNameOrAlias

@Composable
fun ForeignDividendsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    foreignDividendsDataModel: ForeignDividendsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (images: List<BufferedImage>) -> Unit,
    onClose:  () -> Unit
) {
    // A null model, meaning nothing has loaded yet, counts as inconsistent, so the compare view is
    // the default.
    val isConsistent = foreignDividendsDataModel?.isDataConsistent() ?: false
    // the initial showUnchanged is determined from the data sources, so this is initialised only once
    var dispControls by remember { mutableStateOf(
        DisplayControl(false, false, showUnchanged = isConsistent)
    )}
    // Recomputed on every recomposition without writing back to dispControls, so the user's stored
    // choice survives a change in consistency. For example, if the data is consistent,
    // compareWithPrevious is false and showUnchanged is true whatever was stored; if it is
    // inconsistent and the stored showUnchanged is false, compareWithPrevious is true and
    // showUnchanged stays false.
    val displayControl = dispControls.copy(
        compareWithPrevious = !isConsistent,
        showUnchanged =  isConsistent || dispControls.showUnchanged // "isConsistent" takes priority
    )

    // Whatever the chip row sends back is stored as is, and the next recomposition overrides
    // compareWithPrevious, and showUnchanged when consistent, again.
    ForeignDividendsContent(
        activeAccount,
        obligation,
        foreignDividendsDataModel,
        displayControl,
        { foreignDividendsControl -> dispControls = foreignDividendsControl },
        onUpdateHMRC,
        headerActions = {
            DialogHeaderActions({
                onPrint(
                    listOf(
                        PrintUtil.renderToImage {
                            // The print render passes no setter, update or header callbacks, so
                            // their no-op defaults apply, and it reuses the controls in effect
                            // when the print action was created.
                            ForeignDividendsContent(
                                activeAccount,
                                obligation,
                                foreignDividendsDataModel,
                                displayControl.copy(isPrint = true)
                            )
                        }
                    )
                )
            }, onClose)
        }
    )
}

@Composable
private fun ForeignDividendsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    foreignDividendsDataModel: ForeignDividendsResult?,
    controls: DisplayControl,
    setControls: (DisplayControl) -> Unit  = { },
    onUpdateHMRC: () -> Unit  = { },
    headerActions: @Composable () -> Unit = { }
) {
    val scrollState = rememberScrollState()
    val dataError = foreignDividendsDataModel?.getDataError()
    val hmrcError = foreignDividendsDataModel?.getHmrcError()
    // Recomputed here because the print render receives only the model, not the parent's derived
    // flag.
    val isConsistent = foreignDividendsDataModel?.isDataConsistent() ?: false

    // Print adds fixed page margins; on screen the column fills the dialog with no extra padding.
    Column(modifier = Modifier.fillMaxSize().then(if (controls.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Foreign Dividends",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            // Omitted in print so the header buttons do not appear in the image.
            if (!controls.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Summary info card
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The status line appears only once the model has loaded with neither a data error nor
            // an HMRC error.
            if (dataError == null && hmrcError == null && foreignDividendsDataModel != null) {
                val (buttonLabel, buttonInfo) = if (isConsistent) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                // In print, only the status text is drawn, not the button.
                if (!controls.isPrint){
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(buttonLabel)
                    }
                }
                Text(buttonInfo, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // display errors when valid data has not been loaded
            dataError?.let {
                ErrorSection("Foreign Dividends data load error :",it)
                // This return leaves ForeignDividendsContent entirely, so nothing below, such as
                // the spinner or the table, is composed. A data error is checked first and wins
                // when both errors are present.
                return
            }
            hmrcError?.let {
                ErrorSection("Foreign Dividends data HMRC fetch error :",it)
                // Reached only when there is no data error.
                return
            }
        }
        // A null model shows the spinner while loading; the error checks above have already
        // handled the failed cases.
        if (foreignDividendsDataModel == null) CircularProgressIndicator()
        else {
            // The submitted line shows only when the model supplies a non-null note.
            foreignDividendsDataModel.getHmrcNote()?.let {
                Spacer(Modifier.height(8.dp))
                TitleMedium("Submitted ${DateFormatter.formatDate(it)}")
            }
            val heading2 = if (isConsistent) "Value" else "Old Data -> New Data"
            // The chip offered depends on consistency: hideUnchanged when the sources match,
            // hideNotPresent while they differ.
            DataTitleChipButtonsRow(
                listOf("Description", heading2, "Ref"),
                controls,
                setControls,
                if (isConsistent) listOf("hideUnchanged") else listOf("hideNotPresent")
            )
            // weight(1F) gives the box the remaining height, so the inner column scrolls within it
            // instead of growing past the dialog.
            Box (
                modifier = Modifier.weight(1F),
                contentAlignment = Alignment.TopStart ) {
                Column(modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(scrollState)) {
                    // show message if no foreign dividends have been declared
                    if (foreignDividendsDataModel.hasNoDividends()) {
                        Text("No Foreign Dividends have been declared")
                    } else {
                        TitleMedium( "Dividends")
                        // A failed Result gives null and so an empty collection. Any entry whose
                        // key matches submittedOn by name or alias is dropped, so it is not shown
                        // as a row alongside the dividend values.
                        val hmrcDividendEntries = foreignDividendsDataModel.getHmrcDividends().getOrNull()?.getDataEntries()?.filterNot { matchesNameOrAlias(it.key,
                            "submittedOn") } ?: emptySet()
                        val dataDividendEntries = foreignDividendsDataModel.getDataDividends().getOrNull()?.getDataEntries()?.filterNot { matchesNameOrAlias(it.key,
                            "submittedOn") } ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // HMRC entries go first and file data second, matching the "Old Data
                            // -> New Data" heading. The empty first argument is passed through to
                            // entryComparisonRows unchanged.
                            entryComparisonRows(
                                "",
                                hmrcDividendEntries,
                                dataDividendEntries,
                                controls
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // This shares scrollState with the column, so the bar tracks and drives the same
                // scroll position along the box's right edge.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
