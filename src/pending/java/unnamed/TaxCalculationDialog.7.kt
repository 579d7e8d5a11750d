package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent

@Composable
private fun savingsAndGainsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Savings & Gains", component)
}

@Composable
private fun savingsAndGainsSection(component: IncomeTaxComponent) =
    sectionCard { savingsAndGainsContent(component, this) }

@Composable
private fun dividendsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Dividends", component)
}

@Composable
private fun dividendsSection(component: IncomeTaxComponent) =
    sectionCard { dividendsContent(component, this) }

@Composable
private fun lumpSumsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Lump Sums", component)
}

@Composable
private fun lumpSumsSection(component: IncomeTaxComponent) =
    sectionCard { lumpSumsContent(component, this) }

@Composable
private fun lifePolicyGainsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Gains on Life Policies", component)
}

@Composable
private fun lifePolicyGainsSection(component: IncomeTaxComponent) =
    sectionCard { lifePolicyGainsContent(component, this) }

@Composable
private fun nicsContent(
    nics: Calculation.TaxCalculation.Nics,
    scope: ColumnScope,
) {
    SectionHeader("National Insurance Contributions")
    // Each row appears only when its source value is non-null, so a missing class 2 or class 4
    // group drops all of its rows, and with everything absent the table gets an empty list.
    val rows = buildList {
        nics.class2Nics?.let {
            // This flag has no null check, so it is listed whenever class 2 data is present.
            add("Class 2 — Under Small Profit Threshold" to if (it.underSmallProfitThreshold) "Yes" else "No")
            it.underLowerProfitThreshold?.let { ulpt ->
                add("Class 2 — Under Lower Profit Threshold" to if (ulpt) "Yes" else "No")
            }
            it.weeklyRate?.let { r -> add("Class 2 Weekly Rate" to r.formatPounds()) }
            it.weeks?.let { w -> add("Class 2 Weeks" to "$w") }
            it.amount?.let { amount -> add("Class 2 Amount" to amount.formatPounds()) }
        }
        nics.class4Nics?.let {
            // Income figures use whole pounds while charges keep pence, so liable and chargeable
            // income read differently from the amounts.
            it.totalIncomeLiableToClass4Charge?.let { inc -> add("Income Liable to Class 4" to inc.formatWholePounds()) }
            it.totalIncomeChargeableToClass4?.let { inc -> add("Income Chargeable to Class 4" to inc.formatWholePounds()) }
            add("Class 4 Total Amount" to it.totalAmount.formatPounds())
        }
        nics.totalNic?.let { add("Total NIC" to it.formatPounds()) }
    }
    InfoTable(rows)
}

@Composable
private fun nicsSection(nics: Calculation.TaxCalculation.Nics) =
    sectionCard { nicsContent(nics, this) }

@Composable
private fun class4NicBandsContent(
    list: List<Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>,
    scope: ColumnScope,
) {
    SubsectionHeader("Class 4 NIC Bands")
    TaxBandTable(
        header = listOf("Band", "Rate", "Income", "Amount"),
        rows = list.map { listOf(it.name, "${it.rate}%", it.income.formatPounds(), it.amount.formatPounds()) },
    )
}

@Composable
private fun class4NicBandsSection(list: List<Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>) =
    sectionCard { class4NicBandsContent(list, this) }
