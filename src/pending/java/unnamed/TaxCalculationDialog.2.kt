package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent

/* ========== Income‑tax sub‑sections ========== */
@Composable
private fun IncomeTaxComponentSection(
    title: String,
    component: IncomeTaxComponent
) {
    TaxCalcSubSectionHeader(title)

    InfoTable(
        listOf(
            "Income Received" to formatPounds(component.incomeReceived),
            "Allowances Allocated" to formatPounds(component.allowancesAllocated),
            "Taxable Income" to formatPounds(component.taxableIncome),
            "Income Tax Amount" to formatPounds(component.incomeTaxAmount)
        )
    )

    // Tax bands sub‑table (if present)
    val taxBands: List<IncomeTaxComponent.TaxBand>? = component.taxBands

    // When the bands are null or empty, the spacer and band table are both skipped, leaving only
    // the summary table above. After this return, the compiler treats taxBands as a non-null list.
    if (taxBands.isNullOrEmpty()) return
    Spacer(Modifier.height(4.dp))

    val headers = listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount")
    // Each row must list its cells in the same order as headers. The rate is shown as a
    // percentage, so a rate of 20 displays as "20%".
    val rows = taxBands.map { band ->
        listOf(
            band.name,
            "${band.rate}%",
            formatPounds(band.bandLimit),
            formatPounds(band.income),
            formatPounds(band.taxAmount),
        )
    }

    TaxBandTable(headers, rows)
}

@Composable
private fun TaxCalcSubSectionHeader(title: String) {
    Text(
        text = title,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontStyle = FontStyle.Italic,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

@Composable
private fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Every column gets the same share of the row width. With the five headers above, each cell's
    // weight is 0.2. Data rows that have a different cell count from the headers will not line up
    // under them.
    val cellWeight = 1f / headers.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(
                modifier = Modifier
                    .padding(8.dp)
            ) {
                // The first column is left-aligned for labels. The rest are right-aligned so the
                // figures line up.
                headers.forEachIndexed { index, text ->
                    Text(
                        text = text,
                        modifier = Modifier.weight(cellWeight),
                        textAlign = if (index == 0) TextAlign.Start else TextAlign.End
                    )
                }
            }
        }

        // A divider goes above every data row, which separates the first row from the header. No
        // divider follows the last row, because the border closes the table.
        rows.forEach { row ->
            HorizontalDivider(
                thickness = .5.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
            Row(
                modifier = Modifier
                    .padding(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEachIndexed { index, text ->
                    Text(
                        text = text,
                        modifier = Modifier.weight(cellWeight),
                        textAlign = if (index == 0) TextAlign.Start else TextAlign.End
                    )
                }
            }
        }
    }
}
