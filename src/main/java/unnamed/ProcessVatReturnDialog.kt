/*
 * Shows one VAT obligation's return as its nine boxes and lets the user send it to HMRC.
 * ProcessVatReturnDialog builds a cold flow from VatObligationFlowBuilder for the obligation and
 * collects it as Compose state, alongside appModel's submit progress and the active account. Until
 * the first state arrives it shows a loading line. An error from the data or from HMRC replaces
 * the boxes; otherwise each box shows its value and source. The declaration and send button appear
 * only for a state with unfulfilled data, and sending launches appModel.submitVatReturn in the
 * dialog's coroutine scope.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatReturn

/** The nine boxes of a VAT return: box number, what it holds, the return's field name and value. */
private fun vatBoxes(r: VatReturn) = listOf(
    Triple("1", "VAT due on sales and other outputs", "vatDueSales" to r.vatDueSales),
    Triple("2", "VAT due on acquisitions of goods made in Northern Ireland from EU Member States", "vatDueAcquisitions" to r.vatDueAcquisitions),
    Triple("3", "Total VAT due (boxes 1 and 2)", "totalVatDue" to r.totalVatDue),
    Triple("4", "VAT reclaimed on purchases and other inputs", "vatReclaimedCurrPeriod" to r.vatReclaimedCurrPeriod),
    Triple("5", "Net VAT to pay to HMRC or reclaim (difference between boxes 3 and 4)", "netVatDue" to r.netVatDue),
    Triple("6", "Total value of sales and all other outputs excluding VAT", "totalValueSales" to r.totalValueSales),
    Triple("7", "Total value of purchases and all other inputs excluding VAT", "totalValuePurchases" to r.totalValuePurchases),
    Triple("8", "Total value of dispatches of goods from Northern Ireland to EU Member States", "totalValueGoodsSuppliedExVAT" to r.totalValueGoodsSuppliedExVAT),
    Triple("9", "Total value of acquisitions of goods made in Northern Ireland from EU Member States", "totalAcquisitionsExVAT" to r.totalAcquisitionsExVAT),
)

/**
 * Dialog for one VAT obligation: an open one shows the return built from the data source, to be sent
 * with the declaration ticked; a fulfilled one shows HMRC's copy of the submitted return.
 */
@Composable
fun ProcessVatReturnDialog(
    appModel: AppModel,
    obligation: VatObligations.VatObligation,
    onDismiss: () -> Unit,
) {
    // Keyed on the obligation, so the flow is rebuilt and collected again only when a different
    // obligation is shown. runWith emits through this flow's collector.
    val stateFlow = remember(obligation) { flow { VatObligationFlowBuilder(appModel).runWith(this, obligation) } }
    // The initial null is read below as still loading.
    val state by stateFlow.collectAsState(null)
    // Progress comes from appModel rather than from this dialog, so the button and status line
    // follow whatever appModel.submitFlow holds.
    val progress by appModel.submitFlow.collectAsState(null)
    val account by appModel.activeAccount().collectAsState()
    // The tick is reset to false whenever a different obligation is shown.
    var declared by remember(obligation) { mutableStateOf(false) }
    // The scope is bound to the dialog's composition, so leaving it cancels a submission launched
    // from here.
    val scope = rememberCoroutineScope()

    showAppDialog(
        title = "VAT Return ${obligation.period}",
        width = 1000.dp,
        height = 800.dp,
        onDismiss = onDismiss,
    ) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Period key ${obligation.periodKey}, due by ${obligation.dueBy}: ${obligation.statusDescription}")
            val current = state
            // A data error wins over an HMRC error when both are set.
            val error = current?.dataErrorMessage ?: current?.hmrcErrorMessage
            val vatReturn = current?.currentReturn
            // The error is tested before the return, so a failed build shows its message instead
            // of staying on Loading.
            when {
                error != null -> Text(error.trim(), color = MaterialTheme.colorScheme.error)
                vatReturn == null -> Text("Loading...")
                else -> vatBoxes(vatReturn).forEach { (box, label, field) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Box $box", Modifier.width(64.dp), fontWeight = FontWeight.SemiBold)
                        Text(label, Modifier.weight(1f))
                        // The format groups thousands and rounds to two places; for example,
                        // 12345.678 prints as 12,345.68.
                        Text("%,.2f".format(field.second), Modifier.width(140.dp))
                        // sourceMap is looked up by the box's field name, such as vatDueSales.
                        val source = vatReturn.sourceMap[field.first]
                        // The source pair prints second part then first, with blank parts dropped.
                        // For example, ("A", "B") gives "B A", ("", "B") gives "B", and a missing
                        // entry shows nothing.
                        Text(source?.let { listOf(it.second, it.first).filter(String::isNotBlank).joinToString(" ") }.orEmpty(), Modifier.width(220.dp))
                    }
                }
            }
            // Only an open obligation whose return was built gets the declaration and send
            // controls.
            if (current?.hasUnfulfilledData == true && vatReturn != null) {
                Spacer(Modifier.height(16.dp))
                // The declaration wording depends on whether the account has an agent and whether
                // the app is in test mode.
                Text(AgentPaths.vatDeclarationText(account?.hasAgent == true, appModel.testMode(), true))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = declared, onCheckedChange = { declared = it })
                    Text("I agree")
                }
                // While HMRC is answering, the button is disabled and a waiting line is shown.
                val waiting = progress is SubmissionProgress.HmrcWait
                // The declared flag is passed along with the return, and the button stays disabled
                // until it is ticked.
                Button(
                    onClick = { scope.launch { appModel.submitVatReturn(vatReturn, declared) } },
                    // Once HMRC has taken the return, the period is not sent a second time.
                    enabled = declared && !waiting && progress !is SubmissionProgress.Success,
                    content = ProcessVatReturnDialogSingletons.sendToHmrcLabel,
                )
                // Only waiting, success and failure show a line; any other progress shows nothing.
                when (val p = progress) {
                    is SubmissionProgress.HmrcWait -> Text("Waiting for HMRC...")
                    is SubmissionProgress.Success -> Text("Sent to HMRC: form bundle ${p.resultId}")
                    is SubmissionProgress.Failure -> Text("HMRC refused the return: ${p.error.message}", color = MaterialTheme.colorScheme.error)
                    else -> {}
                }
            }
        }
    }
}
