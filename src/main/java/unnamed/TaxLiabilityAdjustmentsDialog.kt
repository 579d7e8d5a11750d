/*
 * Shows one account's tax liability adjustments in a dialog, with on-screen controls and a
 * printable copy. The dialog keeps the display-toggle state and passes it, with the data model and
 * submission status, to a content composable; the same composable is rendered again in print mode
 * to make the page image. The content first draws a header row, and that row's Boolean result
 * decides whether the body is drawn. The header shows the status, a send or update button, the
 * last submission outcome and any load errors. When data exists, the body lists the submission
 * date and compares the carry-back loss decrease entries side by side in a scrollable column.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage

@Composable
fun TaxLiabilityAdjustmentsDialog(
    activeAccount: ActiveAccount,
    tlaDataModel: TaxLiabilityResult,
    submissionProgress: SubmitStatus,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (TaxLiabilityAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered across recompositions, so chip toggles made through the content callback persist
    // while the dialog stays open; it starts with file path and sheet name hidden and unchanged
    // rows shown.
    var displayControlState by remember { mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false,showUnchanged=true)) }
    // compareWithPrevious is taken from isSynced on every recomposition, so any value stored
    // through the callback is replaced here.
    val displayControl = displayControlState.copy(compareWithPrevious = tlaDataModel.isSynced)
    // The dialog's own actions slot is empty because the print and close buttons come in through
    // the content's headerActions instead.
    showAppDialog( title = "Tax Liability Adjustments", width = 1200.dp, height = 1000.dp, onDismiss = onDismiss, actions = {})
    {
        // The trailing lambda becomes headerActions, which the content draws only when not
        // printing.
        TaxLiabilityAdjustmentsContent(activeAccount, tlaDataModel, submissionProgress,displayControl,{ displayControlState = it },onSubmit) {
            DialogHeaderActions({
                // Render a print-mode copy of the content as a page image
                onPrint(listOf(PrintUtil.renderToImage {
                    // No callbacks are passed, so the no-op defaults apply; isPrint hides the
                    // header actions and the submit button in the rendered image.
                    TaxLiabilityAdjustmentsContent(activeAccount, tlaDataModel, submissionProgress, displayControl.copy(isPrint = true))
                }))
            }, onDismiss)
        }
    }
}

@Composable
fun TaxLiabilityAdjustmentsContent(activeAccount: ActiveAccount, tlaDataModel: TaxLiabilityResult, submissionProgress: SubmitStatus, displayControl: DisplayControl,
                                   onDisplayControlChange : (DisplayControl) -> Unit = {},
                                   onSubmit: (TaxLiabilityAdjustments) -> Unit = {} ,
headerActions : @Composable () -> Unit={}
) {
    val scrollState = rememberScrollState()
    val isPrint = displayControl.isPrint
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Tax Liability Adjustments",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            if ( ! isPrint) headerActions()
        }
        // Header fields laid out horizontally
        if( ! TLAHeaderRow(activeAccount, tlaDataModel, submissionProgress, isPrint, { tlaDataModel.dataTaxLiability?.let { onSubmit(it) } }) )
             return
        // The first element is drawn as the left side of the comparison and the second as the
        // right.
        val (tla,newTla) = tlaDataModel.displayPair
        if (tla == null) return
        // A message replaces the body only when neither the file nor HMRC holds any data.
        if ( !tlaDataModel.hasDataData && !tlaDataModel.hasHmrcData) {
            Spacer(Modifier.height(8.dp))
            TitleMedium("No Tax Liability Adjustments have been declared" )
            return
        }
        val l3 = if (tlaDataModel.isSynced) "Old Value -> New Value" else "Value"
        // The chip list follows compareWithPrevious, which equals isSynced: hideNotPresent when
        // synced, otherwise hideUnchanged.
        dataTitleChipButtonsRow(listOf(("Description"), l3, ("Ref")),
            displayControl, onDisplayControlChange,
                if (displayControl.compareWithPrevious) listOf("hideNotPresent") else listOf(("hideUnchanged") ) )

        Row(verticalAlignment = Alignment.Top) {
            Column(
                Modifier.weight(1f).verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Submitted On row appears only when the left-hand adjustments carry a
                // submission date.
                val submissionDate =tla.submittedOn
                if( submissionDate != null ) {
                    Spacer(Modifier.height(8.dp))
                    SourceValueRow("Submitted On", DateFormatter.formatDate(submissionDate), "HMRC", displayControl)
                }
                TaxLiabilityAdjustmentsSection(tla, newTla, displayControl)
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.padding(start = 8.dp).width(16.dp).fillMaxHeight()
            )
        }
    }
}

@Composable
private fun TLAHeaderRow(
    activeAccount: ActiveAccount,
    tlaDataModel: TaxLiabilityResult,
    submissionProgress: SubmitStatus,
    isPrint: Boolean,
    onSubmit : () -> Unit
) : Boolean {
    // Disables the send button while an HMRC response is awaited, so a second submission cannot
    // start meanwhile.
    val isSubmitting = submissionProgress is SubmissionProgress.HmrcWait
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.padding(16.dp).widthIn(max = 400.dp), verticalArrangement = Arrangement.Top) {
            LabelledValue("NI#", activeAccount.nino)
            LabelledValue("Tax Year", tlaDataModel.taxYear)
            // Status stays blank while the result is missing, because the status text has nothing
            // to report yet.
            LabelledValue("Status", if (tlaDataModel.hasMissingResult) "" else tlaDataModel.statusText)
        }
        // The button and the match line are left out in print mode and while the result is
        // loading.
        if( !tlaDataModel.hasMissingResult && !isPrint ) {
            Row(Modifier.padding(start = 48.dp),horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                if ( tlaDataModel.canSendToHmrc ) {
                    Button(onClick = onSubmit, enabled = !isSubmitting ) {
                        Text(if (tlaDataModel.hasHmrcData) "Update HMRC" else "Send to HMRC")
                    }
                }
                // Yields null whenever either error is present, leaving the error section below to
                // explain. Otherwise the checks run in order: matched, then no HMRC data, then no
                // file data.
                val line = when {
                    tlaDataModel.dataError == null && tlaDataModel.hmrcError == null ->
                        when {
                            tlaDataModel.isMatched -> "\u2705 HMRC records match my file data"
                            !tlaDataModel.hasHmrcData -> "\u274C No data has been submitted to HMRC yet"
                            !tlaDataModel.hasDataData -> "\u274C HMRC declaration will be deleted as my file holds no data"
                            else -> "\u274C HMRC records need updating"
                        }
                    else -> null
                }
                if (line != null) Text(line)
            }
        }
    }
    Row(Modifier.padding(start = 16.dp),verticalAlignment = Alignment.Top) {
        // Calls the operation a deletion when the file holds no data, matching the message that
        // the HMRC declaration will be deleted.
        val w = if(tlaDataModel.hasDataData) "submission" else "deletion"
        // Pairs the message with its colour. HmrcWait has a null colour, so the text falls back to
        // Color.Unspecified. In test mode the word test is added to the success text.
        val (errorMessage, errorColor) = when (submissionProgress) {
            is SubmissionProgress.HmrcWait -> "Waiting for HMRC response..." to null
            is SubmissionProgress.Success -> "${AgentPaths.formatTimestamp(submissionProgress.instant, false)} 100PcMTD - Successful ${if (submissionProgress.testMode) "test" else ""} ${w} with ID : ${submissionProgress.resultId}" to AppColors.swatch8
            is SubmissionProgress.Failure -> "${AgentPaths.formatTimestamp(submissionProgress.instant, false)} 100PcMTD - Failed ${w} : ${submissionProgress.error.message}" to AppColors.swatch13
            else -> null to null
        }
        if (errorMessage != null) {
            Text(text =errorMessage,
                color = errorColor?:Color.Unspecified,
                style = MaterialTheme.typography.bodyLarge)
        }
    }

    HorizontalDivider(Modifier.padding(top=16.dp,bottom=16.dp) )

    // The missing-result check comes before the errors, so a spinner shows while loading even if
    // an error is set; the HMRC error outranks the data error.
    when {
        tlaDataModel.hasMissingResult -> {
            CircularProgressIndicator()
            return false
        }
        tlaDataModel.hmrcError != null -> {
            // The non-null assertion relies on the branch condition that has just checked this
            // property.
            val h = tlaDataModel.hmrcError!!
            ErrorSection("Tax Liability Adjustments HMRC fetch error :", h)
            return false
        }
        tlaDataModel.dataError != null -> {
            val h = tlaDataModel.dataError!!
            // This branch does not return, so a file load error still lets the body show the HMRC
            // side beneath the message.
            ErrorSection("Tax Liability Adjustments data load error :", h,  Modifier.padding(bottom = 16.dp))
        }
    }
    return true
}

@Composable
private fun TaxLiabilityAdjustmentsSection(tla: TaxLiabilityAdjustments?, newTla: TaxLiabilityAdjustments?,displayControl: DisplayControl) {
    Text(
        "Carry Back Losses Decrease",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold
    )
    Column(Modifier.padding(start = 16.dp)) {

        // Drops entries whose value is null, and toMap keeps the last value when keys repeat; for
        // example [(a,1),(b,null),(a,3)] becomes {a=3}. A missing tla or section gives an empty
        // list.
        val leftCarryBackLossesDecreaseEntries = tla?.carryBackLossesDecrease?.getDataEntries()?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap()?.entries ?: emptyList()
        // Unlike the left side, this stays null rather than empty when newTla or its section is
        // missing.
        val rightCarryBackLossesDecreaseEntries = newTla?.carryBackLossesDecrease?.getDataEntries()?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap()?.entries
        entryComparisonRows(entriesG = leftCarryBackLossesDecreaseEntries, entriesH = rightCarryBackLossesDecreaseEntries, displayControl = displayControl)

    }
}
