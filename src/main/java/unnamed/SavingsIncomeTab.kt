/*
 * Shows the Savings Income section, comparing HMRC's figures with the file's, and offers print and
 * Update HMRC. savingsIncomeTab decides whether both models match, keeps the user's display flags
 * in state, and overrides the comparison and unchanged-row settings from that result before
 * passing them to SavingsIncomeContent. Printing renders the same content again with isPrint set.
 * SavingsIncomeContent draws the header and obligation details and stops at a data error. It shows
 * a spinner until both models are loaded, then lists the UK accounts, matched and changed, and the
 * other savings entries, old against new.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * The Savings Income section: the UK accounts' interest (file against HMRC's accounts and their annual
 * summaries) and the other savings (securities, foreign interest), both sent by one Update HMRC.
 */
@Composable
fun savingsIncomeTab(activeAccount: ActiveAccount,
                     obligation: FinalDeclarationObligation,
                     savingsDataModel: OtherSavingsDiff?,
                     accountsDataModel: UkSavingsComparison?,
                     submittedObligation: SubmissionProgress,
                     onUpdateHMRC: () -> Unit,
                     onPrint: (List<java.awt.image.BufferedImage>) -> Unit,
                     onClose: () -> Unit
) {
    // The section counts as consistent only when both models exist and both report matched, so a
    // model that is still null means not consistent.
    val isConsistent = savingsDataModel?.isMatched == true && accountsDataModel?.isMatched == true
    // The initial showUnchanged follows consistency at first composition only. The remember has no
    // key, so later changes do not reset it; effectiveControl applies those instead.
    val displayControl = remember { mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false, showUnchanged = isConsistent)) }
    // When the data is consistent, comparison is off and unchanged rows are always shown, whatever
    // the user chose. Otherwise comparison is on and the user's showUnchanged stands.
    val effectiveControl = displayControl.value.copy(compareWithPrevious = !isConsistent,
        showUnchanged = if (isConsistent) true else displayControl.value.showUnchanged)

    // The trailing lambda fills headerActions with the print and close buttons.
    SavingsIncomeContent(activeAccount, obligation, savingsDataModel, accountsDataModel, submittedObligation, effectiveControl,
        onDisplayControlChange = { displayControl.value = it }, onUpdateHMRC = onUpdateHMRC) {
        DialogHeaderActions({
            // The print copy gets no callbacks, and its isPrint flag hides the header actions and
            // adds page margins.
            val img = PrintUtil.renderToImage {
                SavingsIncomeContent(activeAccount, obligation, savingsDataModel, accountsDataModel, submittedObligation,
                    effectiveControl.copy(isPrint = true))
            }
            onPrint(listOf(img))
        }, onClose)
    }
}

@Composable
private fun SavingsIncomeContent(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    savings: OtherSavingsDiff?, accounts: UkSavingsComparison?, progress: SubmissionProgress,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}) {

    val vsState = rememberScrollState()
    // The savings error is shown when there is one; the accounts error is used only when savings
    // has none.
    val error = savings?.errorMessage ?: accounts?.getErrorMessage()
    val loaded = savings != null && accounts != null
    val isConsistent = savings?.isMatched == true && accounts?.isMatched == true

    // In print, the padding gives the image page margins; on screen no padding is added.
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Savings Income", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
                savings?.normalizedName?.let { LabelledValue("Submitted", it) }
            }
            // The status line and button appear only when both models are loaded and neither has
            // an error.
            if (error == null && loaded) {
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    // The accounts are sent one by one; the button waits while HMRC answers.
                    if (progress is SubmissionProgress.HmrcWait) CircularProgressIndicator()
                    else Button({ onUpdateHMRC() }) { Text(if (isConsistent) "Refresh" else "Update HMRC Records") }
                }
                // The status line is outside the isPrint check, so it also appears on the printed
                // page.
                Text(if (isConsistent) "✅ HMRC records match my file data" else "❌ HMRC records need updating", Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        // A data error is shown on its own; the return ends the content so no rows are drawn.
        if (error != null) {
            ErrorSection("Savings Income data error :", error)
            return
        }
        // An HMRC failure falls back to the progress value's text when its error has no message,
        // and the rows are still drawn below it.
        if (progress is SubmissionProgress.Failure) ErrorSection("Savings Income HMRC update error :", progress.error.message ?: "$progress")

        // The spinner stays until both models are non-null.
        if (savings == null || accounts == null) CircularProgressIndicator()
        else {
            // The column header and chip swap with consistency: a matched section shows single
            // values with hideUnchanged.
            DataTitleChipButtonsRow(listOf("Description", if (isConsistent) "Value" else "Old Data -> New Data", "Ref"),
                displayControl, onDisplayControlChange, if (isConsistent) listOf("hideUnchanged") else listOf("hideNotPresent"))
            // The weighted Box takes the remaining height, so the list scrolls inside it while the
            // header stays fixed.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 2.dp).verticalScroll(vsState)) {
                    TitleMedium("UK Savings Accounts")
                    Column(Modifier.padding(start = 16.dp, bottom = 16.dp)) {
                        // The empty message does not stop the lists below from being walked.
                        if (accounts.isEmptyResult()) Text("No UK savings interest has been declared")
                        // Each matched pair prints HMRC's value then the file's. For example, HMRC
                        // taxed 10.0 and file taxed 12.5 print as "taxed 10.00 -> 12.50".
                        accounts.getMatchedPairs().forEach { (data, hmrc) ->
                            LabelledValue(data.getAccountName(), "taxed %.2f -> %.2f, untaxed %.2f -> %.2f".format(
                                hmrc.taxedUkInterest, data.getTaxedUkInterest(), hmrc.untaxedUkInterest, data.getUntaxedUkInterest()))
                        }
                        // Changes are grouped by kind, and the group keyed "Update" is not listed
                        // here. Either side of a pair may be null, so the name and amounts fall
                        // back from the file's account to HMRC's, then to 0.0.
                        accounts.getChanges().filterKeys { it != "Update" }.forEach { (change, pairs) ->
                            pairs.forEach { (data, hmrc) ->
                                LabelledValue("$change: ${data?.getAccountName() ?: hmrc?.name}",
                                    "taxed %.2f, untaxed %.2f".format(data?.getTaxedUkInterest() ?: hmrc?.taxedUkInterest ?: 0.0,
                                        data?.getUntaxedUkInterest() ?: hmrc?.untaxedUkInterest ?: 0.0))
                            }
                        }
                    }
                    TitleMedium("Other Savings (securities and foreign interest)")
                    // submittedOn entries are removed from both sides, so the date is not listed
                    // among the compared values.
                    val dataEntries = savings.dataResponse?.data?.dataEntries
                        ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptySet()
                    val hmrcEntries = savings.hmrcResponse?.data?.dataEntries
                        ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptySet()
                    Column(Modifier.padding(start = 16.dp)) {
                        // The empty message shows only when the savings data is neither complete
                        // nor valid. Otherwise rows compare HMRC's entries as old with the file's
                        // entries as new.
                        if (!savings.isComplete && !savings.isValid) Text("No other savings income has been declared")
                        else entryComparisonRows("", hmrcEntries, dataEntries, displayControl)
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar is aligned to the Box's right edge and shares vsState with the
                // column it scrolls.
                VerticalScrollbar(rememberScrollbarAdapter(vsState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}
