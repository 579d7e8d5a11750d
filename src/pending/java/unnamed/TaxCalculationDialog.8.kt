package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Capital gains, overall tax liability and reliefs sections of the tax calculation.
// Declared elsewhere in the package:
//   @Composable fun SectionHeader(title: String)
//   @Composable fun InfoTable(rows: List<Pair<String, String>>)
//   @Composable fun TaxCalcSubSectionHeader(title: String)
//   @Composable fun TaxBandTable(header: List<String>, rows: List<List<String>>)
//   @Composable fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit)
//   @Composable fun ColumnScope.CapitalGainsTaxSection(tax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax)
//   fun formatPounds(amount: Double): String
//   fun formatWholePounds(amount: Int): String

@Composable
private fun ColumnScope.OverallTaxLiabilitySection(calculation: IndividualCalculation.Calculation.TaxCalculation) {
    SectionHeader("Overall Tax Liability")
    InfoTable(
        buildList {
            // This is the only unconditional row. Every other row is omitted when its value is
            // null, so this table is never empty.
            add("Total Income Tax & NICs Due" to formatPounds(calculation.totalIncomeTaxAndNicsDue))
            calculation.totalIncomeTaxNicsCharged?.let { add("Total Income Tax & NICs Charged" to formatPounds(it)) }
            calculation.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatPounds(it)) }
            calculation.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatPounds(it)) }
            calculation.totalTaxDeducted?.let { add("Total Tax Deducted" to formatPounds(it)) }
            calculation.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatPounds(it)) }
            calculation.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatPounds(it)) }
            calculation.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatPounds(it)) }
            calculation.totalIncomeTaxAndNicsAndCgt?.let { add("Total Income Tax, NICs & CGT" to formatPounds(it)) }
        }
    )
}

@Composable
private fun TaxLiabilitySection(calculation: IndividualCalculation.Calculation.TaxCalculation) {
    // SectionCard supplies the ColumnScope receiver that the section extension requires.
    SectionCard {
        OverallTaxLiabilitySection(calculation)
    }
}

@Composable
private fun ColumnScope.ReliefsSection(reliefs: IndividualCalculation.Calculation.Reliefs) {
    SectionHeader("Reliefs")
    // Each subsection appears only when its object is non-null. If it is present but every field
    // is null, the header still shows above an empty table.
    reliefs.residentialFinanceCosts?.let { rfc ->
        TaxCalcSubSectionHeader("Residential Finance Costs")
        InfoTable(
            buildList {
                rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatPounds(it)) }
                rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatPounds(it)) }
                rfc.relievableAmount?.let { add("Relievable Amount" to formatPounds(it)) }
                // The rate is printed as-is with a percent sign, not formatted as money.
                rfc.rate?.let { add("Rate" to "$it%") }
                rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatPounds(it)) }
            }
        )
    }
    reliefs.foreignTaxCreditRelief?.let { ftcr ->
        TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
        InfoTable(
            buildList {
                ftcr.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
                ftcr.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatPounds(it)) }
            }
        )
    }
    // Shown as a single row with no subheader. It is skipped when the relief exists but its amount
    // is null.
    reliefs.topSlicingRelief?.amount?.let { amount ->
        InfoTable(listOf("Top Slicing Relief" to formatPounds(amount)))
    }
    reliefs.basicRateExtension?.let { bre ->
        TaxCalcSubSectionHeader("Basic Rate Extension")
        InfoTable(
            buildList {
                bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatPounds(it)) }
                // Gift aid relief is an Int, so it goes through formatWholePounds; formatPounds
                // takes a Double.
                bre.giftAidRelief?.let { add("Gift Aid Relief" to formatWholePounds(it)) }
                bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatPounds(it)) }
            }
        )
    }
    reliefs.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { amount ->
        InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatPounds(amount)))
    }
    // An empty list is treated like null, so no header is drawn over an empty table.
    reliefs.reliefsClaimed?.takeIf { it.isNotEmpty() }?.let { claims ->
        TaxCalcSubSectionHeader("Reliefs Claimed")
        val rows = claims.map { r ->
            listOf(
                r.type,
                r.amountClaimed?.let { formatPounds(it) } ?: "\u2014",
                r.allowableAmount?.let { formatPounds(it) } ?: "\u2014",
                r.amountUsed?.let { formatPounds(it) } ?: "\u2014",
                r.rate?.let { "$it%" } ?: "\u2014"
            )
        }
        // Each row built above has exactly five cells in this header order. A missing value
        // becomes an em dash rather than being dropped, so the columns stay aligned.
        TaxBandTable(listOf("Type", "Claimed", "Allowable", "Used", "Rate"), rows)
    }
}

@Composable
private fun CapitalGainsTaxCard(tax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionCard {
        CapitalGainsTaxSection(tax)
    }
}
