package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
fun messagesSection(messages: IndividualCalculation.Messages) {
    kvSection {
        SectionHeader("Messages")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Errors, then warnings, then info are listed in that fixed order, each tinted with
            // its own theme colour; a null list adds no rows.
            messages.errors?.forEach { item ->
                taxCalcMessageRow("Error", item.text, MaterialTheme.colorScheme.error)
            }
            messages.warnings?.forEach { item ->
                taxCalcMessageRow("Warning", item.text, MaterialTheme.colorScheme.tertiary)
            }
            messages.info?.forEach { item ->
                taxCalcMessageRow("Info", item.text, MaterialTheme.colorScheme.primary)
            }
        }
    }
}

@Composable
fun incomeSummaryTotalsSection(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    kvSection {
        SectionHeader("Income Summary Totals")
        // Only non-null totals become rows, so an absent figure is left out rather than shown as
        // zero.
        val rows = buildList {
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatWholePounds(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatWholePounds(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatWholePounds(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatWholePounds(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatWholePounds(it)) }
        }
        // When every total is null, the list is empty but the header is still drawn.
        InfoTable(rows)
    }
}

@Composable
fun dividendsIncomeSection(income: IndividualCalculation.Calculation.DividendsIncome) {
    kvSection {
        SectionHeader("Dividends Income")
        // Null dividend figures are skipped, as with the income totals.
        val rows = buildList {
            income.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatWholePounds(it)) }
            income.totalUkDividends?.let { add("Total UK Dividends" to formatWholePounds(it)) }
            income.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatWholePounds(it)) }
        }
        InfoTable(rows)
    }
}
