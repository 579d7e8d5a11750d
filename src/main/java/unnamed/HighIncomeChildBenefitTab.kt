/*
 * Shows the High Income Child Benefit Charge screen for one account and obligation, comparing the
 * file's data with HMRC's records. The public tab holds the user's display choices in remembered
 * state and overrides them while the records match. It passes them to a private content
 * composable, which draws the header, the obligation details, the match status and then an error,
 * a spinner or the comparison rows. For printing, the same content is rendered again with isPrint
 * set, which hides the buttons and adds page margins.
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

@Composable
fun HighIncomeChildBenefitTab(activeAccount : ActiveAccount,
                              obligation : FinalDeclarationObligation,
                              highIncomeChildBenefitDataModel: HighIncomeChildBenefitResult?,
                              onUpdateHMRC : () -> Unit,
                              onPrint: (List<java.awt.image.BufferedImage>) -> Unit,
                              onClose: () -> Unit
) {
    // A null result (still loading) counts as not consistent.
    val isConsistent = highIncomeChildBenefitDataModel?.isSubmissionConsistent() ?: false
    // remember has no key, so this initial value is set only once; a later change in consistency
    // does not reset it, which is why effectiveControl is derived fresh on every recomposition.
    val displayControl = remember { mutableStateOf(DisplayControl(false, false, showUnchanged = isConsistent)) }

    // Consistent records are never compared with the previous data and always show unchanged values
    val effectiveControl = displayControl.value.copy(compareWithPrevious = !isConsistent,
        showUnchanged = if (isConsistent) true else displayControl.value.showUnchanged
    )

        // The user's changes are stored unaltered in displayControl, so switching off an override
        // (for example when records stop matching) brings back the user's own showUnchanged
        // choice.
        HighIncomeChildBenefitContent(activeAccount = activeAccount,
            obligation = obligation,
            hr = highIncomeChildBenefitDataModel,
            displayControl = effectiveControl,
            onDisplayControlChange = { newControl -> displayControl.value = newControl},
            onUpdateHMRC = onUpdateHMRC,
            headerActions = {
                DialogHeaderActions({
                    // The printed copy uses the content's default no-op callbacks and isPrint, so
                    // it shows the current on-screen filters without buttons or header actions.
                    val img = PrintUtil.renderToImage {
                        HighIncomeChildBenefitContent(
                            activeAccount, obligation, highIncomeChildBenefitDataModel,
                            effectiveControl.copy(isPrint = true)
                        )
                    }
                    // The whole content is rendered as a single image, so the print job always has
                    // one page.
                    onPrint(listOf(img))
                }, onClose)
            })
}

/**
 * Used for both the interactive view and the print rendering; the callbacks default to no-ops for
 * the print case.
 */
@Composable
private fun HighIncomeChildBenefitContent(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    hr: HighIncomeChildBenefitResult?, displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}) {

    val vsState = rememberScrollState()

    val errorHdr = hr?.dataErrorMessage
    val errorHmrc = hr?.hmrcErrorMessage
    val isConsistent = hr?.isSubmissionConsistent() ?: false


    // Print output gets fixed margins; on screen, the content fills the dialog with no extra
    // padding.
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("High Income Child Benefit Charges", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max=400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The button and the match status appear only once a result has loaded and neither
            // load nor fetch failed.
            if (errorHdr == null && errorHmrc == null && hr!=null) {
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    // Both labels trigger the same onUpdateHMRC callback; only the wording differs
                    // by consistency.
                    Button({ onUpdateHMRC() }) { Text(if (isConsistent) "Refresh" else "Update HMRC Records") }
                }
                Text(if (isConsistent) "✅ HMRC records match my file data" else "❌ HMRC records need updating", Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A data load error is checked first, so it wins when both messages are present.
            if(errorHdr != null ) {
                ErrorSection("High Income Child Benefit data load error :",errorHdr)
                // Row is inline, so this return leaves the whole content function, skipping the
                // spinner and the data section.
                return
            }
            if(errorHmrc != null) {
                ErrorSection("High Income Child Benefit data HMRC fetch error :",errorHmrc)
                return
            }
        }

        // A null result means the data is still loading.
        if (hr == null) CircularProgressIndicator()
        else {
            val hdr3 = if (isConsistent) "Value" else "Old Data -> New Data"
            // Only one filter chip is offered: hideUnchanged when records match, otherwise
            // hideNotPresent.
            DataTitleChipButtonsRow(listOf("Description", hdr3, "Ref"), displayControl, onDisplayControlChange,
                if (isConsistent) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // weight(1f) gives the box the remaining height, so the inner column scrolls instead
            // of growing past the dialog.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp).verticalScroll(vsState)) {
                    if (!hr.hasAnyData()) Text("No High Income Child Benefit Charges have been declared")
                    else {
                        TitleMedium("High Income Child Benefit Charges")
                        // The submittedOn entry (by name or alias) is dropped from both sides so
                        // it never appears as a difference; a missing side becomes an empty
                        // collection, and every entry then shows as present on one side only.
                        val hmrcHicbc = hr.hmrcHighIncomeChildBenefit?.getEntries()
                            ?.filter { entry -> !ValueMatcher.matchesNameOrAlias(entry.key,"submittedOn")  } ?: emptySet()
                        val dataHicbc = hr.dataHighIncomeChildBenefit?.getEntries()
                            ?.filter {entry -> !ValueMatcher.matchesNameOrAlias(entry.key,"submittedOn") }?: emptySet()

                        Column(Modifier.padding(start = 16.dp)) {
                            // An empty prefix is passed because these entries sit at the top
                            // level.
                            entryComparisonRows("",hmrcHicbc, dataHicbc, displayControl)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar shares vsState with the column, so it tracks and drives the same
                // scroll position.
                VerticalScrollbar(rememberScrollbarAdapter(vsState),Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }

}
