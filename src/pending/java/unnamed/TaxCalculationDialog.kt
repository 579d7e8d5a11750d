package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun TaxCalcPrintHeader(taxYear: String, name: String, calculationId: String) {
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // SpaceBetween puts the title at the start edge and the calculation ID at the end edge,
        // with all spare width between them.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TitleLarge(
                "Tax Calculation \u2014 $taxYear    $name",
            )
            Text(
                "Calculation ID: $calculationId",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The 4dp top padding keeps the rule off the row above.
        HorizontalDivider(Modifier.padding(top = 4.dp))
    }
}

@Composable
fun SectionCard(
    printControl: PrintControl? = getKvLocal().current,
    content: @Composable ColumnScope.() -> Unit
) {
    // When two cards are stacked directly, the 16dp bottom plus the 8dp top leave 24dp between
    // their contents.
    Column(
        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp, start = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}
