package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun BSASTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights are relative: 0.2, 0.2, 0.2 and 0.15 sum to 0.75, so each date column gets about
        // 26.7% of the width and Action gets 20%. BSASRow uses the same weights so its cells line
        // up under these headers.
        Text("Requested", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Adjusted", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            "Action",
            modifier = Modifier.weight(0.15f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
@Composable
fun BSASRow(
    bsas: BsaSummaries.BsaSummary,
    onSelectBSAS: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(bsas.requestedDateTime, modifier = Modifier.weight(0.2f))
        Text(bsas.adjustedDateTime.ifBlank { "No" }, modifier = Modifier.weight(0.2f))
        Text(bsas.summaryStatus, modifier = Modifier.weight(0.2f))

        // This uses the same blank test as the Adjusted cell, so a row showing "No" always offers
        // "View / Adjust".
        val buttonText = if (bsas.adjustedDateTime.isNotBlank()) "View" else "View / Adjust"

        Button(
            onClick = onSelectBSAS,
            modifier = Modifier.weight(0.15f)
        ) {
            Text(buttonText)
        }
    }
}
@Composable
private fun AmendAccountingTypeDialog(
    current: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The remember call has no key, so selectedType is taken from current only on first
    // composition, and a later change to current does not reset it.
    var selectedType by remember { mutableStateOf(current) }
    var expanded by remember { mutableStateOf(false) }

    val typeOptions = listOf("CASH", "ACCRUAL")

    AppDialog.showAppDialog(
        title = "Amend Accounting Type",
        minWidth = 420.dp,
        maxWidth = 360.dp,
        scrollable = false,
        onDismissRequest = onDismiss,
        buttons = {
            renderAmendDialog(onDismiss, onConfirm, selectedType)
        }
    ) {
        AccountingTypeDropdown(expanded, selectedType, typeOptions)
    }
}
