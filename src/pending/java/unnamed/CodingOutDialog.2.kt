package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.CodingOutStatus

// Shows the opt-out state, the processing date and the change-by date for one tax year;
// with no status held, both buttons are offered.
@Composable
private fun CodingOutStatusSection(
    taxYear: String,
    status: CodingOutStatus?,
    enabled: Boolean,
    onOptOut: () -> Unit,
    onOptIn: () -> Unit,
) {
    SectionTitle("Status for $taxYear")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Weight lets the text take the remaining width, keeping the buttons at their natural
        // size.
        Column(Modifier.weight(1f)) {
            Text(
                text = when (status?.optOutIndicator) {
                    true -> "Opted out of coding out"
                    false -> "Opted in to coding out"
                    // Null arises only when status itself is null, since optOutIndicator is used
                    // below as a plain Boolean.
                    null -> "HMRC holds no coding out status for this tax year"
                },
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
            )
            status?.processingDate?.let { processingDate ->
                Text("Recorded ${DateFormatter.formatDate(processingDate)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // When taxYearEndDate gives null, the change-by line is left out rather than shown
            // without a date.
            taxYearEndDate(taxYear)?.let { changeByDate ->
                Text("Can be changed until ${DateFormatter.formatDate(changeByDate)}, unless a final declaration has been made",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // Each button shows only when it would change the held state, so exactly one appears once
        // a status exists; with none, both are offered.
        if (status == null || !status.optOutIndicator) {
            OutlinedButton(onOptOut, enabled = enabled) { Text("Opt out") }
        }
        if (status == null || status.optOutIndicator) {
            OutlinedButton(onOptIn, enabled = enabled) { Text("Opt in") }
        }
    }
}
