package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

// Confirm and dismiss handlers: each passes the chosen value on (when confirming)
// and then hides the dialog whose visibility the state holds.
private fun onTextConfirmed(
    onConfirm: (String) -> Unit,
    state: MutableState<Boolean>,
    text: String
) {
    // The chosen value goes to the caller before the state is cleared, so the callback runs while
    // the dialog is still shown.
    onConfirm(text)
    setStartDateErrorShown(state, false)
}

private fun closeTextEditor(state: MutableState<Boolean>) {
    // Dismissing clears the same state as confirming, so either path leaves the dialog hidden.
    setStartDateErrorShown(state, false)
}

private fun onPeriodSelected(
    onSelect: (PeriodsOfAccount) -> Unit,
    state: MutableState<Boolean>,
    account: PeriodsOfAccount
) {
    onSelect(account)
    setEndDateErrorShown(state, false)
}

private fun closePeriodPicker(state: MutableState<Boolean>) {
    setEndDateErrorShown(state, false)
}

private fun onSecondTextConfirmed(
    onConfirm: (String) -> Unit,
    state: MutableState<Boolean>,
    text: String
) {
    onConfirm(text)
    setRuleDialogShown(state, false)
}

private fun closeSecondTextEditor(state: MutableState<Boolean>) {
    setRuleDialogShown(state, false)
}

@Composable
private fun ButtonLabel(text: String, scope: RowScope) {
    Text(
        text = text
    )
}

// Content of the losses and claims card: title, submission status and a button
// that prepares a new declaration or opens the existing one.
@Composable
private fun ClaimsCardColumn(
    allQuartersFulfilled: Boolean,
    lossesAndClaims: LossesAndClaimsData?,
    onClick: () -> Unit,
    scope: ColumnScope
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            titleLarge("Losses and Claims")

            // Order sets precedence: unfulfilled quarters win even when a declaration exists, and
            // "Submitted" shows for any non-null data whatever its submittedOn holds.
            val statusText = if (!allQuartersFulfilled)
                "Losses and Claims not available until all quarters are fulfilled"
            else if (lossesAndClaims == null)
                "No Losses and Claims declared"
            else "Submitted ${lossesAndClaims.formatSubmittedOn()}"
            Text(text = statusText, fontSize = 18.sp)
            // Only a non-null, non-empty submittedOn gives "View / Amend"; null data or an empty
            // submittedOn gives "Prepare".
            val buttonText = if (lossesAndClaims?.submittedOn?.isNotEmpty() == true)
                "View / Amend"
            else "Prepare"
            Button(
                onClick = onClick,
                modifier = Modifier.width(200.dp),
                enabled = allQuartersFulfilled
            ) {
                ButtonLabel(buttonText, this)
            }
        }
    }
}
