package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Final declaration dialog: shows the calculation summary and lets the user submit it
// after agreeing to the legal declaration.
@Composable
internal fun TaxCalculationDialog(
  account: ActiveAccount,
  isAgentSubmission: Boolean,
  obligation: FinalDeclarationObligation?,
  submitStatus: SubmitStatus,
  calculation: IndividualCalculation,
  tryNotify: (IndividualCalculation.Metadata, String) -> Unit,
  selectObligation: (TaxYearData) -> Unit,
  retrieveCalculation: () -> Unit
) {
  var showDialog by remember { mutableStateOf(false) }
  // Set once the declaration is confirmed and never cleared here, so the submit button stays
  // hidden for as long as this dialog remains composed, which blocks a second submission.
  var hideDialog by remember { mutableStateOf(false) }

  val summarySpec =
      buildSummaryContents(account, isAgentSubmission, false, obligation, submitStatus, calculation)

  val metadata = calculation.metadata
  val personalInformation = calculation.inputs.personalInformation
  // Only intent-to-finalise and intent-to-amend calculations can be submitted; any other type
  // yields empty strings, which suppress the submit button below.
  val (confirmType: String, submitLabel: String) =
      when (metadata.calculationType) {
        "intent-to-finalise" -> "final-declaration" to "Send Final Return"
        "intent-to-amend" -> "confirm-amendment" to "Send Amendment"
        else -> "" to ""
      }

  val calculationButton: @Composable () -> Unit = {
    CalculationButton(
        account,
        isAgentSubmission,
        obligation,
        submitStatus,
        calculation,
        selectObligation,
        metadata,
        retrieveCalculation,
    )
  }

  Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.fillMaxSize(),
  ) {
    // WindowTitleBar
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(
          text = "Final Self-Assessment Tax Return",
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.SemiBold,
          color = MaterialTheme.colorScheme.primary,
      )
      Spacer(Modifier.width(48.dp))
      titleLarge(text = account.displayName)
      // Pushes the calculation button to the far end of the title row.
      Spacer(Modifier.weight(1f))
      calculationButton()
    }

    // CalculationHeader
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
          modifier = Modifier.padding(16.dp).widthIn(max = 400.dp) // ident-block
      ) {
        labelledValue(prompt = "NI#", text = account.nino)
        // With no obligation, the period, due date and status show blank.
        labelledValue(prompt = "Period", text = obligation?.period ?: "")
        labelledValue(prompt = "Due by", text = obligation?.dueBy ?: "")
        labelledValue(prompt = "Status", text = obligation?.status ?: "")
      }
      // While HMRC records are being updated, the spinner takes precedence over the submit button,
      // even when one would otherwise be shown.
      if (submitStatus is SubmitStatus.HmrcWait) {
        Spacer(Modifier.width(48.dp))
        CircularProgressIndicator(modifier = Modifier.size(32.dp))
        Text("Updating HMRC records...", Modifier.padding(start = 16.dp))
      } else if (submitLabel.isNotEmpty() && !hideDialog) {
        Spacer(Modifier.width(48.dp))
        Button(remember { { showDialog = true } }) { submitButtonLabel(submitLabel) }
      }
    }
    // CalculationBody
    val contentState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
      // The extra 12dp end padding keeps list content clear of the scrollbar overlaid at the Box's
      // right edge.
      LazyColumn(
          modifier = Modifier.fillMaxSize().padding(end = 12.dp).padding(8.dp),
          state = contentState,
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        populateList(summarySpec)
      } // LazyList

      VerticalScrollbar(
          modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
          adapter = rememberScrollbarAdapter(scrollState = contentState)
      )
    }
  }

  if (showDialog) {
    val declarationText = FormHelpers.declarationText(account.hasAgent(), isAgentSubmission)
    // Keyed on the captured values so that a recomposition with a different calculation or
    // notifier does not submit stale metadata or confirm type.
    val confirmCb =
        remember(
            tryNotify,
            metadata,
            confirmType,
        ) {
          {
            tryNotify(metadata, confirmType)
            showDialog = false
            hideDialog = true
          }
        }
    // Cancelling only closes the declaration; the submit button stays available for another
    // attempt.
    val dismissCb = remember { { showDialog = false } }
    LegalDeclarationDialog(
        declarationText = declarationText,
        confirmText = "AGREE and SUBMIT",
        onConfirm = confirmCb,
        onCancel = dismissCb,
    )
  }
}
