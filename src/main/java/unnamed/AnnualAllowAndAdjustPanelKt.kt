/*
 * Shows one tax year's annual allowances and adjustments as a card holding a title, a header row
 * and either a single data row or an error message. AnnualAllowAndAdjustPanel passes its arguments
 * unchanged to AAATable, which chooses what goes under the header. The header and data rows use
 * matching weights and a fixed 200dp action width so their columns line up. A button click is
 * forwarded to the caller's callback.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AnnualAllowAndAdjustPanel(
    taxYear: String,
    hasPrevious: Boolean,
    onSelectAllowAndAdjust: () -> Unit,
    invalidReason: String? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge(s = "Annual Allowances and Adjustments")
            AAATable(
                taxYear = taxYear,
                hasPrevious = hasPrevious,
                onSelectAAA = onSelectAllowAndAdjust,
                invalidReason = invalidReason
            )

        }


    }
}

@Composable
fun AAATable(
    taxYear: String,
    hasPrevious: Boolean,
    onSelectAAA: () -> Unit,
    invalidReason: String?
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            AAATitleRow()
            // Text returns Unit, which is non-null, so the elvis branch runs only when
            // invalidReason is null; any reason, even an empty one, replaces the data row and
            // hides the button.
            invalidReason?.run { Text(this) }
                ?: AAARow(
                    taxYear = taxYear,
                    hasPrevious = hasPrevious,
                    onSelectAAA = onSelectAAA
                )
        }
    }
}

@Composable
fun AAATitleRow() {
    // The three 0.2 weights share equally whatever width is left after the fixed 200dp action
    // column. AAARow repeats this layout exactly, so a change here must also be made there.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Tax Year",
            modifier = Modifier.weight(0.2f),
            fontWeight = FontWeight.Bold
        )
        // The weighted Spacer leaves an empty column between tax year and status.
        Spacer(modifier = Modifier.weight(0.2f))

        Text(
            text = "Status",
            modifier = Modifier.weight(0.2f),
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Action",
            modifier = Modifier.width(200.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun AAARow(
    taxYear: String,
    hasPrevious: Boolean,
    onSelectAAA: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = taxYear,
            modifier = Modifier.weight(0.2f)
        )
        Spacer(modifier = Modifier.weight(0.2f))

        // hasPrevious sets both this label and the button text: true gives "Declared" and "View /
        // Amend", false gives "Undeclared" and "Prepare".
        Text(
            text = if (hasPrevious) "Declared" else "Undeclared",
            modifier = Modifier.weight(0.2f)
        )

        // The same callback serves both cases, so any difference between viewing and preparing
        // must come from the caller's own state.
        Button(
            onClick = onSelectAAA,
            modifier = Modifier.width(200.dp)
        ) { Text(if (hasPrevious) "View / Amend" else "Prepare") }
    }
}
