/*
 * Shows a tab that compares the foreign reliefs held in the user's file data with those held by
 * HMRC, for one account and one final declaration obligation. ForeignReliefsTab holds the
 * display-control state and passes it, with a change callback and header actions, into
 * ForeignReliefsContent. That function draws the title, the obligation details, any load or fetch
 * error, and then a scrollable comparison of entries. Printing renders the same content to an
 * image with isPrint set, which drops the interactive controls and adds page margins.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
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
fun ForeignReliefsTab(
    activeAccount : ActiveAccount,
    obligation : FinalDeclarationObligation,
    foreignReliefsDataModel: ForeignReliefsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // The stored state starts with showUnchanged on only when the model reports a consistent
    // submission. The remember call has no keys, so this initial value is fixed at first
    // composition.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = foreignReliefsDataModel?.isSubmissionConsistent() == true) ) }
    // Recomputed on every recomposition. showGreyed is on whenever the model is null or
    // inconsistent, and a consistent model forces showUnchanged on. For example, a stored
    // showUnchanged of false with a consistent model still gives dC.showUnchanged true.
    val dC = displayControl.copy(showGreyed = foreignReliefsDataModel?.isSubmissionConsistent() != true, showUnchanged = foreignReliefsDataModel?.isSubmissionConsistent() == true || displayControl.showUnchanged)
    val onUpdate: (DisplayControl) -> Unit = remember { { displayControl = it } }

    // Renders a single page. No change or update callbacks are passed, so the content gets their
    // no-op defaults.
    fun printImages() {
        val images = listOf(
            PrintUtil.renderToImage {
                // isPrint hides the header actions and the update button, and adds margins.
                ForeignReliefsContent(activeAccount, obligation, foreignReliefsDataModel, dC.copy(isPrint = true))
            }
        )
        onPrint(images)
    }

    ForeignReliefsContent(activeAccount, obligation, foreignReliefsDataModel, dC,
        onUpdate, onUpdateHMRC) {
        // Keyed on every input that printImages reads, so the click handler is rebuilt when any of
        // them changes. Otherwise it would keep printing values captured at an earlier
        // composition.
        val onPrintClick: () -> Unit = remember(onPrint, activeAccount, obligation, foreignReliefsDataModel, dC) { { printImages() } }
        DialogHeaderActions(onPrintClick, onClose )
    }
}

@Composable
private fun ForeignReliefsContent(
    activeAccount : ActiveAccount,
    obligation : FinalDeclarationObligation,
    foreignReliefsDataModel: ForeignReliefsResult?,
    displayControl : DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions : @Composable () -> Unit={}
) {
    val scrollState = rememberScrollState()
    val errorMessage = foreignReliefsDataModel?.dataErrorMessage
    val hmrcErrorMessage = foreignReliefsDataModel?.hmrcErrorMessage
    // A null model counts as inconsistent.
    val consistent = foreignReliefsDataModel?.isSubmissionConsistent() == true

    Column(modifier = Modifier.fillMaxSize()
        .then( if( displayControl.isPrint ) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier )
    ) {
        Row( verticalAlignment = Alignment.CenterVertically ){
            Text(text = "Foreign Reliefs", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(modifier = Modifier.weight(1f))

            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        // Obligation details with the HMRC update button and status
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column( modifier = Modifier.padding( 16.dp) .widthIn( max = 400.dp ) )
            {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The button and status text appear only once the model has loaded and neither error
            // is set.
            if( errorMessage == null && hmrcErrorMessage == null && foreignReliefsDataModel != null ) {
                // Update button and status message
                val (buttonTitle, message) = if (consistent) "Refresh" to "✅ HMRC records match my file data"
                else "Update HMRC Records" to "❌ HMRC records need updating"
                // When printing, the button and its spacer are left out, but the status message
                // below is still printed.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp)) // Adds horizontal spacing between details and button
                    Button(onClick = onUpdateHMRC) { Text(buttonTitle) }
                }

                Text(message,
                modifier= Modifier.padding( start = 16.dp)
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 16.dp, bottom = 16.dp)
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            if (errorMessage != null) {
                ErrorSection(title = "Foreign Reliefs data load error :", error = errorMessage)
                // Row is inline, so this return leaves ForeignReliefsContent and nothing below is
                // drawn. A data load error is checked first and therefore takes precedence over an
                // HMRC fetch error, so only one error is ever shown.
                return
            }
            if (hmrcErrorMessage != null) {
                ErrorSection(title = "Foreign Reliefs data HMRC fetch error :", error = hmrcErrorMessage)
                return
            }
        }

        // Data not loaded yet
        if (foreignReliefsDataModel == null) {
            // Shown while the model is null, which means it has not loaded yet.
            CircularProgressIndicator()
        } else {
            // When the records differ, each row pairs the old value with the new one, so the
            // middle column title changes to match.
            val title2 = if (consistent) "Value" else "Old Data -> New Data"
            val headers = listOf("Description", title2, "Ref")

        // The single option name passed depends on consistency: hideUnchanged when consistent,
        // hideNotPresent otherwise.
        DataTitleChipButtonsRow(
            headers,
            displayControl,
            onDisplayControlChange,
            if (consistent) listOf("hideUnchanged") else listOf("hideNotPresent")
        )
            // weight(1f) gives the scroll area the column's remaining height, so the scrollbar
            // spans the visible list.
            Box( modifier = Modifier.weight( 1f ) ) {
            Column(
                modifier = Modifier.padding( start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                    .verticalScroll(scrollState)
            ) {

                // Comparing with != true also treats a null result as having no data.
                if (foreignReliefsDataModel.hasAnyData() != true) Text("No Foreign Reliefs have been declared")
                else {
                    TitleMedium("Foreign Reliefs")


                    // The submittedOn entry is removed from both sides so it never shows as a
                    // difference. A missing side becomes an empty set.
                    val dataForeignReliefs = foreignReliefsDataModel.dataForeignReliefs?.getEntries()?.filter { it.key.matchesNameOrAlias( "submittedOn" ).not() } ?: emptySet()
                    val hmrcForeignReliefs = foreignReliefsDataModel.hmrcForeignReliefs?.getEntries()?.filter { it.key.matchesNameOrAlias( "submittedOn" ).not() } ?: emptySet()
                    Column( modifier = Modifier.padding( start = 16.dp ) ) {
                        // The HMRC entries go first and the file data second, which matches the
                        // old-to-new order of the column header.
                        entryComparisonRows("", hmrcForeignReliefs, dataForeignReliefs, displayControl  )
                    }
                }

                Spacer(Modifier.height(16.dp))
            }
                // Shares scrollState with the column, so the scrollbar tracks and drives the same
                // scroll position.
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(scrollState)
                )
            }
        }
    }
}
