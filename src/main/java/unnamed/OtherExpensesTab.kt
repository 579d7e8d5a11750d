/*
 * Shows one obligation's other-expenses comparison between the user's file data and HMRC's
 * records, and can print that same view as an image. OtherExpensesTab keeps the user's
 * DisplayControl state, corrects it from the match result and passes it to OtherExpensesContent.
 * OtherExpensesContent lays out the heading, account and obligation details, the update button,
 * any load error and the comparison rows. Chip changes flow back up through
 * onDisplayControlChange. Printing composes OtherExpensesContent a second time with isPrint set,
 * which hides the interactive parts and adds page margins.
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
 * Stateful wrapper: it owns the display controls and builds the print action, and leaves all
 * layout to OtherExpensesContent.
 */
@Composable
fun OtherExpensesTab(activeAccount: ActiveAccount,
                  obligation: FinalDeclarationObligation,
                  otherExpensesDataModel: OtherExpensesComparison?,
                  onUpdateHMRC: () -> Unit,
                  onPrint: (List< BufferedImage>) -> Unit,
                  onClose: () -> Unit) {
    // A null model (still loading) counts as not matching.
    val isMatching =  otherExpensesDataModel?.isMatching() ?: false
    // Display controls
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = isMatching)) }
    // ensure valid display control state, showUnchanged is forced controlled
    val shownDisplayControl = displayControl.copy(compareWithPrevious = !isMatching, showUnchanged = isMatching || displayControl.showUnchanged)

    OtherExpensesContent(
        activeAccount = activeAccount,
        obligation = obligation,
        otherExpensesDataModel = otherExpensesDataModel,
        displayControl = shownDisplayControl,
        onDisplayControlChange = { newModel: DisplayControl -> displayControl = newModel },
        onUpdateHMRC = onUpdateHMRC, // pass through on request
        headerActions = {
            DialogHeaderActions(
                onPrint = remember(onPrint, activeAccount, obligation, otherExpensesDataModel, shownDisplayControl) {
                    {
                        // The remember keys on the enclosing lambda rebuild this print action
                        // whenever the data or controls change, so the printout matches what is on
                        // screen. The image is composed with isPrint set and default no-op
                        // callbacks, so it has no header actions or update button.
                        val image = PrintUtil.renderToImage {
                            OtherExpensesContent(
                                activeAccount = activeAccount,
                                obligation = obligation,
                                otherExpensesDataModel = otherExpensesDataModel,
                                displayControl = shownDisplayControl.copy(isPrint = true),
                            )
                        }
                        // The whole tab is printed as a single page image.
                        onPrint(listOf(image))
                    }
                },
                onDismiss = onClose
            )
        },
    )
}

/**
 * Stateless layout that is shared by the live dialog and the print rendering, with behaviour
 * switched only by displayControl.isPrint.
 */
@Composable
private fun OtherExpensesContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherExpensesDataModel: OtherExpensesComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    val dataError = otherExpensesDataModel?.getDataError()
    val hmrcError = otherExpensesDataModel?.getHmrcError()
    val isMatching = otherExpensesDataModel?.isMatching() ?: false
    // In print mode the padding gives the page margins; on screen the content fills the dialog as
    // is.
    Column(modifier = Modifier.fillMaxSize().then(if(displayControl.isPrint) Modifier.padding(start=64.dp, top=64.dp, end=32.dp) else Modifier)) {
        // headers
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Other Expenses", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(48.dp))
                TitleLarge(activeAccount.displayName)
                // The weighted spacer takes the spare width, pushing the header actions to the
                // right edge.
                Spacer(Modifier.weight(1f))
                if (!displayControl.isPrint)
                    headerActions()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.padding(16.dp).widthIn(max=400.dp)) {
                        LabelledValue("NI#", activeAccount.nino)
                        LabelledValue("Period", obligation.period)
                        LabelledValue("Due by", obligation.dueBy)
                        LabelledValue("Status", obligation.status)
                    }
                // The sync status is shown only once the model has loaded with neither a data
                // error nor an HMRC error.
                if (dataError == null && hmrcError == null && otherExpensesDataModel != null) {
                    // Both labels trigger the same onUpdateHMRC callback; only the wording changes
                    // with the match result.
                    val updatelabelAndDescription = if(isMatching) Pair("Refresh","\u2705 HMRC records match my file data")
                    else Pair("Update HMRC Records","\u274C HMRC records need updating")
                        if (!displayControl.isPrint) {
                            Spacer(Modifier.width(48.dp))
                            Button(onClick = { onUpdateHMRC() }) {
                                Text(updatelabelAndDescription.first)
                            }
                        }
                    // The status text stays in the printout even though the button is hidden
                    // there.
                    Text(  // descriptive text
                            updatelabelAndDescription.second,
                        modifier = Modifier.padding(start=16.dp)
                    )
                }
            }
          HorizontalDivider(modifier = Modifier.padding(top=16.dp,bottom=16.dp))
        // an error replaces the rest of the content
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A return here leaves the whole composable, so only the header, details and divider
            // above are drawn. A data error is checked first and so takes precedence over an HMRC
            // error.
            dataError?.let {
                ErrorSection("Other Expenses data load error :", it)
                return
            }
            hmrcError?.let {
                ErrorSection("Other Expenses data HMRC fetch error :", it)
                return
            }
        }
        // A null model with no errors means loading is still in progress.
        if (otherExpensesDataModel == null)
            CircularProgressIndicator()
        else {
            // The value column shows "old -> new" pairs only when the two sources differ.
            val valueColumnHeader = if(isMatching) "Value" else "Old Data -> New Data"
            val dataTitleRow = listOf("Description", valueColumnHeader, "Ref")
            // The chip option offered depends on the match result: hideUnchanged when matching,
            // hideNotPresent otherwise.
            DataTitleChipButtonsRow(
                dataTitleRow,
                displayControl,
                onDisplayControlChange,
                if(isMatching) listOf("hideUnchanged") else listOf("hideNotPresent"),
            )

            // expenses data
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // scrolling expenses content
                Column(modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(state = scrollState)) {
                    // When hasAnyData is false, the message replaces the section title and all the
                    // rows.
                    if (!otherExpensesDataModel.hasAnyData())
                        Text("No Other Expenses have been declared")
                    else {
                            TitleMedium("Trade Union Death Benefits and Patent Royalties")
                            // all data unless it has a "formal" field name
                            val coreFieldNames =  OtherExpensesComparison.getRequiredFields()
                            // An entry is dropped if its key matches any required field by name or
                            // alias, so only the remaining entries are compared. A missing data
                            // set becomes an empty set, so the row builder never gets null.
                            val hmrcOtherExpensesData = otherExpensesDataModel.getHmrcData()?.dataEntries?.filter{!coreFieldNames.any{fieldName -> ValueMatcher.matchesNameOrAlias(it.key, fieldName)}} ?: emptySet()
                            val expenseEntriesData = otherExpensesDataModel.getData()?.dataEntries?.filter{!coreFieldNames.any{fieldName -> ValueMatcher.matchesNameOrAlias(it.key, fieldName)}} ?: emptySet()

                            Column(modifier = Modifier.padding(start = 16.dp)) {
                                // The HMRC submission time is shown only when compareWithPrevious
                                // is false, which the tab sets only when the records match.
                                if(!displayControl.compareWithPrevious)
                                    otherExpensesDataModel.getHmrcData()?.submittedOn?.let {
                                        SourceValueRow("Submitted On", DateFormatter.formatDateTime(it),"HMRC", displayControl )
                                    }
                                // HMRC entries are passed before file entries, and the "" argument
                                // is passed as the first parameter.
                                entryComparisonRows("", hmrcOtherExpensesData, expenseEntriesData, displayControl)
                            }
                        }
                // The spacer sits inside the scrolled column, adding room after the last row at
                // the bottom of the scroll.
                Spacer(Modifier.height(16.dp))
                }  // scrolling content column
                // scrollbar
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(scrollState)
                )
            }
        }
    }
}
