package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
private fun ForeignPropertyIncomeSection(
    foreignIncome: IndividualCalculation.Calculation.ForeignPropertyIncome,
    index: Int,
) {
    sectionCard {
        foreignPropertyIncomeContent(foreignIncome, index)
    }
}

@Composable
private fun EndOfYearEstimateSection(
    endOfYearEstimate: IndividualCalculation.Calculation.EndOfYearEstimate,
) {
    sectionCard {
        SectionHeader("End of Year Estimate")
        // Each row is added only when its field is non-null, so absent figures are left out rather
        // than shown blank. If every field is null the table is empty.
        InfoTable(
            buildList {
                // The three income totals go through formatWholePounds, while every tax, NIC and
                // CGT amount below goes through formatPounds.
                endOfYearEstimate.totalEstimatedIncome?.let { add("Total Estimated Income" to formatWholePounds(it)) }
                endOfYearEstimate.totalAllowancesAndDeductions?.let { add("Total Allowances & Deductions" to formatWholePounds(it)) }
                endOfYearEstimate.totalTaxableIncome?.let { add("Total Taxable Income" to formatWholePounds(it)) }
                endOfYearEstimate.incomeTaxAmount?.let { add("Income Tax Amount" to formatPounds(it)) }
                endOfYearEstimate.nic2?.let { add("NIC 2" to formatPounds(it)) }
                endOfYearEstimate.nic4?.let { add("NIC 4" to formatPounds(it)) }
                endOfYearEstimate.totalNicAmount?.let { add("Total NIC Amount" to formatPounds(it)) }
                endOfYearEstimate.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatPounds(it)) }
                endOfYearEstimate.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatPounds(it)) }
                endOfYearEstimate.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatPounds(it)) }
                endOfYearEstimate.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatPounds(it)) }
                endOfYearEstimate.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatPounds(it)) }
                endOfYearEstimate.totalTaxDeducted?.let { add("Total Tax Deducted" to formatPounds(it)) }
                endOfYearEstimate.incomeTaxNicAmount?.let { add("Income Tax & NIC Amount" to formatPounds(it)) }
                endOfYearEstimate.cgtAmount?.let { add("CGT Amount" to formatPounds(it)) }
                endOfYearEstimate.incomeTaxNicAndCgtAmount?.let { add("Income Tax, NIC & CGT Amount" to formatPounds(it)) }
            },
        )
        // An empty income-source list is treated like null, so the "Income Sources" header never
        // appears without rows beneath it.
        endOfYearEstimate.incomeSource?.takeIf { it.isNotEmpty() }?.let { sources ->
            TaxCalcSubSectionHeader("Income Sources")
            // Rows keep the order of the source list. A missing source name is shown as a dash, so
            // each row always fills all three columns.
            TaxBandTable(
                headers = listOf("Type", "Name", "Taxable Income"),
                rows = sources.map { src ->
                    listOf(
                        src.incomeSourceType,
                        src.incomeSourceName ?: "—",
                        formatWholePounds(src.taxableIncome),
                    )
                },
            )
        }
    }
}

@Composable
private fun PreviousCalculationSection(
    prev: IndividualCalculation.Calculation.PreviousCalculation,
) {
    sectionCard {
        SectionHeader("Previous Calculation")
        InfoTable(
            buildList {
                // The ID is shown as it is, with no formatting.
                prev.calculationId?.let { add("Calculation ID" to it) }
                prev.calculationTimestamp?.let { add("Calculated" to DateFormatter.format(it)) }
                prev.totalIncomeTaxAndNicsDue?.let { add("Total Income Tax & NICs Due" to formatPounds(it)) }
                prev.cgtTaxDue?.let { add("CGT Tax Due" to formatPounds(it)) }
                prev.totalIncomeTaxAndNicsAndCgtDue?.let { add("Total Income Tax, NICs & CGT Due" to formatPounds(it)) }
                prev.incomeTaxNicDueThisPeriod?.let { add("Income Tax & NIC Due This Period" to formatPounds(it)) }
                prev.cgtDueThisPeriod?.let { add("CGT Due This Period" to formatPounds(it)) }
                prev.totalIncomeTaxAndNicsAndCgtDueThisPeriod?.let { add("Total Due This Period" to formatPounds(it)) }
            },
        )
    }
}

@Composable
private fun AnnualAdjustmentsSection(
    adjustments: List<IndividualCalculation.Inputs.AnnualAdjustment>,
) {
    sectionCard {
        SectionHeader("Annual Adjustments")
        // Unlike the income-source table, this has no empty-list guard, so an empty list still
        // draws the card, the header and the column titles.
        TaxBandTable(
            headers = listOf("Type", "Received", "Applied", "BSAS ID"),
            rows = adjustments.map { adj ->
                listOf(
                    adj.incomeSourceType,
                    DateFormatter.format(adj.receivedDateTime),
                    if (adj.applied) "Yes" else "No",
                    adj.bsasId ?: "—",
                )
            },
        )
    }
}
