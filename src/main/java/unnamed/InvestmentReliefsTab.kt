/*
 * Renders the Investment Reliefs tab, which compares investment relief entries from the user's
 * file data with the records held by HMRC for one account and final declaration obligation. The
 * public composable holds the user's display settings, derives the settings actually used from
 * whether the two sources match, and passes them to the private content function. That same
 * content function draws the screen and, with isPrint set and no callbacks, the printed image.
 * Content shows account and obligation details, a match status with an update button, then a
 * loading spinner, an error section that stops rendering, or scrollable comparison rows.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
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
fun InvestmentReliefsTab(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    dataModel: InvestmentReliefsResult?,
    onUpdateHmrc: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null dataModel, meaning data is still loading, counts as not matching.
    val isMatching = dataModel?.isMatching() ?: false
    // remember has no key, so showUnchanged is seeded from isMatching only on first composition.
    // Later changes to the match state reach the UI through effectiveControl instead.
    var displayControl by remember {
        mutableStateOf(DisplayControl(false, false, showUnchanged = isMatching ))
    }
    // Recomputed on every recomposition. compareWithPrevious is forced to the opposite of
    // isMatching, and showUnchanged is forced on when matching. For example, with no match and the
    // user's showUnchanged false, the result is compareWithPrevious true and showUnchanged false.
    val effectiveControl = displayControl.copy(
        compareWithPrevious = !isMatching,
        showUnchanged = isMatching || displayControl.showUnchanged
    )

    // The change callback stores the whole DisplayControl the chips send back, including the
    // fields forced above.
    content(
        activeAccount, obligation, dataModel, effectiveControl,{displayControl=it},
        onUpdateHmrc
    ) {
        DialogHeaderActions (
            {
                // Printing composes the same content off screen with isPrint true, producing a
                // one-image list. The default no-op callbacks are used, and header actions and the
                // update button are left out.
                onPrint(listOf(
                    PrintUtil.renderToImage {
                        content(activeAccount, obligation, dataModel, effectiveControl.copy(isPrint = true))
                    }
                ))
            },
            onClose
        )
    }
}

/**
 * Callbacks default to no-ops so the print path can call this with only data and display settings.
 */
@Composable
private fun content(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    dataModel: InvestmentReliefsResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHmrc: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val dataError = dataModel?.dataError
    val hmrcError = dataModel?.hmrcError
    val isMatching = dataModel?.isMatching() ?: false

    val scrollState = rememberScrollState()

    // Print output gets fixed page margins, while the on-screen version fills the available space
    // without padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                else Modifier
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Investment Reliefs",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.width(48.dp))  // title space
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes the leftover width, pushing the header actions to the
            // right end of the row.
            Spacer(modifier = Modifier.weight(1f))  // After the title
            if(!displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp)
                    .widthIn(max = 400.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The status and update button appear only once data has loaded without a data or HMRC
            // error; otherwise this slot stays empty.
            if (dataError != null || hmrcError != null || dataModel==null) {}
            else {
                // The button label and status text are chosen together as a pair, then
                // destructured.
                val (buttonText, status) = if (isMatching) "Refresh" to "✅ HMRC records match my file data"
                else "Update HMRC Records" to "❌ HMRC records need updating"
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = onUpdateHmrc) { Text(buttonText) }
                }
                Text(text = status, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // An error ends the content here
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Returning from the composable skips everything below, so an error leaves only the
            // header and divider. A data error is checked first, so it is the one shown when both
            // errors exist.
            if(dataError != null) {
                ErrorSection("Investments Reliefs data load error :", dataError)
                return
            }
            if(hmrcError != null) {
                ErrorSection("Investment Reliefs data HMRC fetch error :", hmrcError)
                return
            }
        }

        // Header and column titles
        if(dataModel== null ) { CircularProgressIndicator() }
        else{
            // When the sources match, a single value column is shown; otherwise the column shows
            // the old and new values.
            val descriptionTitle = if (isMatching) "Value" else "Old Data -> New Data"
            // The last argument names the chip offered to the user: hideUnchanged when matching
            // and hideNotPresent when not.
            DataTitleChipButtonsRow(
                listOf("Description", descriptionTitle, "Ref"),
                displayControl,
                onDisplayControlChange,
                if (isMatching) listOf("hideUnchanged") else listOf("hideNotPresent")
            )
            // Content box with vertical scroll and only 2dp bottom buffer
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The 2dp bottom padding keeps the last row just clear of the box edge while
                    // the column scrolls inside the weighted box.
                    Column(
                        modifier = Modifier
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // hasAnyData decides between this message and the comparison rows.
                        if (!dataModel.hasAnyData()) {
                            Text("No Investment Reliefs have been declared")
                        }
                        else {
                            TitleMedium("Investments")
                            // submittedOn entries are removed from both sides so they never show
                            // in the comparison. A missing side becomes an empty collection, so
                            // the rows can still be built from one source alone.
                            val hmrcEntries = (dataModel.hmrc?.getDataEntries()
                                ?.filterNot { matchesNameOrAlias(it.key, "submittedOn") }
                                ?:emptySet())
                            val dataEntries = (dataModel.data?.getDataEntries()
                                ?.filterNot { matchesNameOrAlias(it.key, "submittedOn") }
                                ?: emptySet())
                            Column(
                                modifier = Modifier.padding(start = 16.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Rows are built with an empty key prefix, comparing HMRC entries
                                // against file entries under the current display settings.
                                entryComparisonRows("",hmrcEntries,dataEntries,displayControl)
                            }
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                // The scrollbar shares scrollState with the column above and sits on the box's
                // right edge.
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
