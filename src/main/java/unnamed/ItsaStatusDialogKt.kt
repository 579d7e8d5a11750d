/*
 * Shows a fixed-size dialog listing one person's ITSA status, grouped by tax year.
 * ItsaStatusDialog passes showAppDialog a lazy list with one ItsaTaxYearSection per status
 * element. Each section draws a bold year heading, then an ItsaDetailRow for every detail, and
 * each row is three label/value lines built by StatusField. Data flows one way from the
 * IndividualItsaStatus argument, and onDismiss is the only callback, handed straight to
 * showAppDialog.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.IndividualItsaStatus

@Composable
fun ItsaStatusDialog(
    nino: String,
    individualItsaStatus: IndividualItsaStatus,
    onDismiss: () -> Unit,
) {
    showAppDialog(
        title = "Individual ITSA Status for $nino",
        width = 700.dp,
        height = 500.dp,
        onDismiss = onDismiss
    ) {
        val statusList = individualItsaStatus.statusList

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The lazy list composes sections only as they scroll into view, and an empty
            // statusList leaves the dialog body blank.
            items(statusList) { statusItem ->
                ItsaTaxYearSection(statusItem)
            }
        }
    }
}

@Composable
private fun ItsaTaxYearSection(
    element: IndividualItsaStatus.ItsaStatusElement
) {
    // When getDataValue returns null, taxYear stays null and the heading reads "Tax Year:
    // Unknown".
    val taxYear = element.getDataValue("taxYear")?.toString()
    val details = element.detailList

    Column(modifier = Modifier.fillMaxWidth()) {

        Text(
            "Tax Year: ${taxYear ?: "Unknown"}",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        if (details.isEmpty()) {
            Text("No status details available.", modifier = Modifier.padding(start = 8.dp))
        } else {
            // A divider follows every detail, including the last one.
            details.forEach { detail ->
                ItsaDetailRow(detail)
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
        }
    }
}

@Composable
private fun ItsaDetailRow(detail: IndividualItsaStatus.StatusDetail) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val submittedOn: String = DateFormatter.formatDateTime(detail.submittedOn)

        StatusField("Status", detail.status)
        // A null reason becomes an empty value, so the "Reason" label still appears and every
        // detail keeps three lines.
        StatusField("Reason", detail.statusReason ?: "")
        StatusField("Submitted at", submittedOn)
    }
}

@Composable
private fun StatusField(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            "$label:",
            modifier = Modifier.width(200.dp),
            fontWeight = FontWeight.SemiBold
        )
        Text(value)
    }
}
