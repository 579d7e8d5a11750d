package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

// ─── Public API ────────────────────────────────────────────────────────────────

/**
 * Savings and gains totals, followed by per-source tables for UK and foreign
 * savings when those lists are present and non-empty.
 */
@Composable
fun SavingsAndGainsContent(
    income: IndividualCalculation.Calculation.SavingsAndGainsIncome,
    scope: ColumnScope
) {
    SectionHeader("Savings & Gains Income")

    // Null totals are dropped rather than shown as zero. If all three are null, InfoTable gets an
    // empty list.
    val rows = buildList {
        income.totalChargeableSavingsAndGains?.let { add("Total Chargeable Savings & Gains" to formatWholePounds(it)) }
        income.totalUkSavingsAndGains?.let         { add("Total UK Savings & Gains"         to formatWholePounds(it)) }
        income.chargeableForeignSavingsAndGains?.let { add("Chargeable Foreign Savings & Gains" to formatWholePounds(it)) }
    }
    InfoTable(rows)

    // The header and table are both skipped when the list is null or empty, so a bare heading
    // never appears. Each absent optional field becomes "—", so every row keeps five cells in line
    // with the headers.
    income.ukSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { gains ->
        TaxCalcSubSectionHeader("UK Savings & Gains")
        TaxBandTable(
            headers = listOf("Type", "Name", "Gross", "Net", "Tax Deducted"),
            rows = gains.map { g ->
                listOf(g.incomeSourceType, g.incomeSourceName ?: "—",
                    g.grossIncome?.let { formatPounds(it) } ?: "—",
                    g.netIncome?.let { formatPounds(it) } ?: "—",
                    g.taxDeducted?.let { formatPounds(it) } ?: "—")
            }
        )
    }

    // Same rule as the UK table, but the second column holds the country code instead of a source
    // name.
    income.foreignSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { gains ->
        TaxCalcSubSectionHeader("Foreign Savings & Gains")
        TaxBandTable(
            headers = listOf("Type", "Country", "Gross", "Net", "Tax Deducted"),
            rows = gains.map { g ->
                listOf(g.incomeSourceType, g.countryCode,
                    g.grossIncome?.let { formatPounds(it) } ?: "—",
                    g.netIncome?.let { formatPounds(it) } ?: "—",
                    g.taxDeducted?.let { formatPounds(it) } ?: "—")
            }
        )
    }
}

@Composable
fun SavingsAndGainsSection(income: IndividualCalculation.Calculation.SavingsAndGainsIncome) =
    sectionCard { SavingsAndGainsContent(income, this) }

@Composable
fun ChargeableEventGainsContent(
    income: IndividualCalculation.Calculation.ChargeableEventGainsIncome,
    scope: ColumnScope
) {
    SectionHeader("Chargeable Event Gains Income")
    // Only gains that are present become rows, and they keep this fixed order.
    val rows = buildList {
        income.totalOfAllGains?.let                                { add("Total of All Gains"                                    to formatWholePounds(it)) }
        income.totalGainsWithTaxPaid?.let                          { add("Total Gains with Tax Paid"                             to formatWholePounds(it)) }
        income.totalGainsWithNoTaxPaidAndVoidedIsa?.let            { add("Total Gains (No Tax Paid / Voided ISA)"                to formatWholePounds(it)) }
        income.totalForeignGainsOnLifePoliciesTaxPaid?.let         { add("Foreign Gains on Life Policies (Tax Paid)"             to formatWholePounds(it)) }
        income.totalForeignGainsOnLifePoliciesNoTaxPaid?.let       { add("Foreign Gains on Life Policies (No Tax Paid)"          to formatWholePounds(it)) }
    }
    InfoTable(rows)
}

@Composable
fun ChargeableEventGainsSection(income: IndividualCalculation.Calculation.ChargeableEventGainsIncome) =
    sectionCard { ChargeableEventGainsContent(income, this) }

@Composable
fun StateBenefitsContent(
    income: IndividualCalculation.Calculation.StateBenefitsIncome,
    scope: ColumnScope
) {
    SectionHeader("State Benefits Income")
    val rows = buildList {
        // These amounts go through formatPounds, while the savings and chargeable-gain totals use
        // formatWholePounds.
        income.totalStateBenefitsIncome?.let                       { add("Total State Benefits Income"                       to formatPounds(it)) }
        income.totalStateBenefitsTaxPaid?.let                      { add("Total State Benefits Tax Paid"                     to formatPounds(it)) }
        income.totalStateBenefitsIncomeExcStatePensionLumpSum?.let { add("State Benefits Income (excl. State Pension Lump Sum)"  to formatPounds(it)) }
    }
    InfoTable(rows)
}

@Composable
fun StateBenefitsSection(income: IndividualCalculation.Calculation.StateBenefitsIncome) =
    sectionCard { StateBenefitsContent(income, this) }
