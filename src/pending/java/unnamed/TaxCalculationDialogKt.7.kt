package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax

/**
 * Builds the capital gains tax section of the tax calculation dialog, with its sub-tables and tax bands.
 * Optional values are only listed when present.
 */
@Composable
private fun CapitalGainsTaxSection(capitalGains: CapitalGainsTax, scope: ColumnScope) {
    with(scope) {
        SectionHeader("Capital Gains Tax")
        // The four headline rows are always listed, in this order. Each later row is added only
        // when its value is non-null, so this table varies in length.
        val rows = buildList {
            add("Total Capital Gains Income" to formatPounds(capitalGains.totalCapitalGainsIncome))
            add("Annual Exemption Amount" to formatPounds(capitalGains.annualExemptionAmount))
            add("Total Taxable Gains" to formatPounds(capitalGains.totalTaxableGains))
            add("Capital Gains Tax Due" to formatPounds(capitalGains.capitalGainsTaxDue))
            capitalGains.capitalGainsTaxAmount?.let { add("Capital Gains Tax Amount" to formatPounds(it)) }
            capitalGains.adjustments?.let { add("Adjustments" to formatPounds(it)) }
            capitalGains.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatPounds(it)) }
            capitalGains.foreignTaxCreditRelief?.let { add("Foreign Tax Credit Relief" to formatPounds(it)) }
            capitalGains.capitalGainsTaxAfterFTCR?.let { add("Capital Gains Tax After FTCR" to formatPounds(it)) }
            capitalGains.taxOnGainsAlreadyPaid?.let { add("Tax on Gains Already Paid" to formatPounds(it)) }
            capitalGains.capitalGainsOverpaid?.let { add("Capital Gains Overpaid" to formatPounds(it)) }
        }
        InfoTable(rows)

        // A present section always gets its header. If all of its fields are null, InfoTable is
        // given an empty list.
        capitalGains.businessAssetsDisposalsAndInvestorsRel?.let { section ->
            TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                // The rate is printed as it stands with a percent sign appended, not run through
                // formatPounds. For example, 10 shows as "10%".
                section.rate?.let { add("Rate" to "$it%") }
                section.taxAmount?.let { add("Tax Amount" to formatPounds(it)) }
            })
        }

        // Unlike the section above, this one has no single rate row. Any rate breakdown comes only
        // from its tax bands below.
        capitalGains.residentialPropertyAndCarriedInterest?.let { section ->
            TaxCalcSubSectionHeader("Residential Property & Carried Interest")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                section.totalTaxAmount?.let { add("Total Tax Amount" to formatPounds(it)) }
            })
            // An empty band list is treated like a missing one. This way a table with headers but
            // no rows is never drawn.
            val bands = section.cgtTaxBands?.takeIf { it.isNotEmpty() } // null if absent or empty
            if (bands != null) {
                // The gap is drawn only when a band table follows, separating it from the summary
                // table above.
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { band ->
                        listOf(
                            band.name,
                            "${band.rate}%",
                            formatPounds(band.income),
                            formatPounds(band.taxAmount)
                        )
                    }
                )
            }
        }

        capitalGains.otherGains?.let { section ->
            TaxCalcSubSectionHeader("Other Gains")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                // Other gains add attributed and net gains between gains after losses and the
                // exemption. The other two sections do not have these rows.
                section.attributedGains?.let { add("Attributed Gains" to formatPounds(it)) }
                section.netGains?.let { add("Net Gains" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                section.totalTaxAmount?.let { add("Total Tax Amount" to formatPounds(it)) }
            })
            val bands = section.cgtTaxBands?.takeIf { it.isNotEmpty() } // null if absent or empty
            if (bands != null) {
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { band ->
                        listOf(
                            band.name,
                            "${band.rate}%",
                            formatPounds(band.income),
                            formatPounds(band.taxAmount)
                        )
                    }
                )
            }
        }
    }
}
