/*
 * Shows foreign pension entries held by HMRC next to those from the user's file data, for one
 * account and one final declaration obligation. ForeignPensionsTab keeps the user's display
 * toggles in remembered state, adjusts them from the model's match result and passes them to
 * ForeignPensionsContent. Printing composes that same content again through
 * PrintUtil.renderToImage with isPrint set, which adds page padding and leaves out the header
 * actions and the update button. A null model shows a progress indicator, and a data or HMRC error
 * replaces the whole table.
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

@Composable
fun ForeignPensionsTab(activeAccount: ActiveAccount,
                       obligation: FinalDeclarationObligation,
                       foreignPensionsDataModel: ForeignPensionDataModel?,
                       onUpdateHMRC : () -> Unit,
                       onPrint : (List<BufferedImage>) -> Unit,
                       onClose : () -> Unit)
{
    // The state is remembered without a key, so showUnchanged is read from the model only at first
    // composition; a later model does not reset the user's toggles.
    var baseDisplayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = foreignPensionsDataModel?.isMatching() ?: false)) }
    // This is rebuilt on every recomposition: a matching model forces showUnchanged on whatever
    // the user chose, and compareWithPrevious is on only when the records do not match. For
    // example, a null model counts as not matching, so the user's showUnchanged stands and
    // compareWithPrevious is true.
    val displayControl = baseDisplayControl.copy(
        showUnchanged = foreignPensionsDataModel?.isMatching() ?: false || baseDisplayControl.showUnchanged,
        compareWithPrevious = !(foreignPensionsDataModel?.isMatching() ?: false))

    val dataModel = foreignPensionsDataModel

    // Toggle changes from the chip row are written back into baseDisplayControl, which triggers
    // recomposition; the trailing lambda becomes the header actions.
    ForeignPensionsContent(
        activeAccount,
        obligation,
        dataModel,
        displayControl, { displayConfig -> baseDisplayControl = displayConfig }, onUpdateHMRC)
    {
        DialogHeaderActions({
            // The printout is a single image, rendered from the current display settings with
            // isPrint set. No change callbacks are passed, so the defaults are used.
            onPrint(
                listOf(
                    PrintUtil.renderToImage {
                        // Force isPrint to true in the copy
                        val printConfig = displayControl.copy(isPrint = true)

                        ForeignPensionsContent(
                            activeAccount = activeAccount,
                            obligation = obligation,
                            foreignPensionsDataModel = dataModel,
                            displayControl = printConfig
                        )
                    }
                )
            )
        }, onClose)
    }
}

@Composable
private fun ForeignPensionsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    foreignPensionsDataModel: ForeignPensionDataModel?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC : () -> Unit = {},
    headerActions : @Composable () -> Unit = {}
) {
    val dataError = foreignPensionsDataModel?.dataError
    val hmrcError = foreignPensionsDataModel?.hmrcError

    // A null model counts as not matching.
    val matching = foreignPensionsDataModel?.isMatching() ?: false

    // The Column's verticalScroll and the VerticalScrollbar adapter share this one scroll state,
    // so they stay in step.
    var vertScrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row (verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Foreign Pensions",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)

            // The weighted spacer fills the free width, pushing the header actions to the right
            // end of the row.
            Spacer(modifier = Modifier.weight(1f))

            if (!displayControl.isPrint)
                headerActions()
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The status message and button appear only once the model is loaded and neither error
            // is set. While loading or on error, only the account details show here.
            if (foreignPensionsDataModel != null && dataError == null && hmrcError == null) {
                val(buttonLabel, msg) = if (matching) {
                    Pair("Refresh", "✅ HMRC records match my file data")
                }
                else
                {
                    Pair("Update HMRC Records", "❌ HMRC records need updating")
                }

                // In print the button is left out but the status message is kept.
                if (!displayControl.isPrint)
                {
                    Spacer(modifier = Modifier.width(48.dp))

                    Button({ onUpdateHMRC() }) {
                        Text(buttonLabel)
                    }
                }
                Text(
                    msg,
                    modifier = Modifier.padding(start = 16.dp)
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Because let is inline, this return exits ForeignPensionsContent, so the loading
            // indicator and the table below are never drawn. A data load error is checked first
            // and hides any HMRC error.
            dataError?.let { error ->
                ErrorSection("Foreign Pensions data load error :", error)
                return
            }
            hmrcError?.let { error ->
                ErrorSection("Foreign Pensions data HMRC fetch error :", error)
                return
            }
        }

        val dataModel = foreignPensionsDataModel
        // A null model means the data is still loading.
        if ( dataModel == null )
        {
            CircularProgressIndicator()
        }
        else
        {
            // The column headers and the chip option depend on matching: a match shows single
            // values with a hideUnchanged chip, and a mismatch shows old-to-new values with a
            // hideNotPresent chip.
            DataTitleChipButtonsRow(
                if (matching) listOf("Description", "Value", "Ref") else listOf("Description", "Old Data -> New Data", "Ref"),
                displayControl,
                onDisplayControlChange,
                if (matching) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // weight(1f) gives the box the remaining height, so the inner column scrolls inside it
            // rather than growing the page.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            )
            {
                Column(
                    modifier = Modifier
                        .padding(
                            top = 0.dp,
                            bottom = 2.dp,
                            start = 16.dp,
                            end = 16.dp
                        )
                        .verticalScroll(vertScrollState)
                )
                {
                    if (!dataModel.hasAnyData())
                    {
                        Text("No Foreign Pensions have been declared")
                    }
                    else
                    {
                        TitleMedium("Pensions")

                        // Entries matching the name or alias submittedOn are dropped from both
                        // sides, so they never appear in the comparison. When a result holds no
                        // value, that side becomes an empty set.
                        val hmrcEntries =
                            dataModel.hmrcPensions.getOrNull()?.getEntries()
                                ?.filterNot { ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") }
                                ?: emptySet()

                        val dataEntries =
                            dataModel.dataPensions.getOrNull()?.getEntries()
                                ?.filterNot { ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") }
                                ?: emptySet()

                        Column(modifier = Modifier.padding(start = 16.dp))
                        {
                            // The HMRC entries and the file entries are passed together so that
                            // entryComparisonRows can pair them using the current display
                            // settings.
                            entryComparisonRows("", hmrcEntries, dataEntries, displayControl)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }

                // The scrollbar is pinned to the right edge across the full box height.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(vertScrollState),
                    modifier = Modifier.align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}
