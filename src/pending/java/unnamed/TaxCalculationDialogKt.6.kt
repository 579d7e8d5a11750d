package unnamed

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
private fun TransitionProfitSection(tp: IndividualCalculation.Calculation.TransitionProfit) {
    sectionCard {
        SectionHeader("Transition Profit")
        // Rows hold only the non-null fields, so this list can be empty while the section header
        // still shows.
        val rows = buildList {
            tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatWholePounds(it)) }
        }
        InfoTable(rows)

        // A null or empty detail list shows no "Detail" header at all, so the header never appears
        // without entries beneath it.
        tp.transitionProfitDetail?.let { details ->
            if (details.isEmpty()) return@let
            TaxCalcSubSectionHeader("Detail")
            details.forEachIndexed { index, detail ->
                val detailRows = buildList {
                    detail.incomeSourceName?.let { add("Income Source" to it) }
                    add("Transition Profit Amount" to formatPounds(detail.transitionProfitAmount))
                    detail.transitionProfitAccelerationAmount?.let {
                        add("Acceleration Amount" to formatPounds(it))
                    }
                    detail.totalTransitionProfit?.let {
                        add("Total Transition Profit" to formatWholePounds(it))
                    }
                    detail.broughtForwardIncomeTaxLossesUsed?.let {
                        add("Brought Forward Losses Used" to formatWholePounds(it))
                    }
                    detail.transitionProfitsAfterIncomeTaxLossDeductions?.let {
                        add("Profit After Loss Deductions" to formatWholePounds(it))
                    }
                }
                InfoTable(detailRows)
                // Divider between entries, not after the last one
                if (index < details.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

@Composable
private fun RoyaltyPaymentsSection(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    sectionCard {
        SectionHeader("Royalty Payments")
        val rows = buildList {
            rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatWholePounds(it)) }
            rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatWholePounds(it)) }
            // The rate is shown as given with "%" appended and no scaling, so 20 displays as
            // "20%".
            rp.rate?.let { add("Rate" to "$it%") }
        }
        InfoTable(rows)
    }
}

/**
 * Row order follows the listing below, so reordering the adds changes the table the user sees.
 */
@Composable
private fun IncomeTaxSection(incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax) {
    sectionCard {
        SectionHeader("Income Tax")
        // The first four rows always show; each later row appears only when its value is non-null,
        // in this fixed order.
        val rows = buildList {
            add("Total Income Received" to formatPounds(incomeTax.totalIncomeReceivedFromAllSources))
            add("Total Allowances & Deductions" to formatPounds(incomeTax.totalAllowancesAndDeductions))
            add("Total Taxable Income" to formatPounds(incomeTax.totalTaxableIncome))
            add("Income Tax Charged" to formatPounds(incomeTax.incomeTaxCharged))
            incomeTax.incomeTaxChargedOnTransitionProfits?.let {
                add("Income Tax on Transition Profits" to formatPounds(it))
            }
            incomeTax.totalReliefs?.let { add("Total Reliefs" to formatPounds(it)) }
            incomeTax.marriageAllowanceRelief?.let { add("Marriage Allowance Relief" to formatPounds(it)) }
            incomeTax.incomeTaxDueAfterReliefs?.let { add("Income Tax After Reliefs" to formatPounds(it)) }
            incomeTax.incomeTaxDueAfterGiftAid?.let { add("Income Tax After Gift Aid" to formatPounds(it)) }
            incomeTax.giftAidTaxChargeWhereBasicRateDiffers?.let {
                add("Gift Aid Tax Charge (Basic Rate Difference)" to formatPounds(it))
            }
            incomeTax.highIncomeBenefitCharge?.let { add("High Income Child Benefit Charge" to formatPounds(it)) }
            incomeTax.totalPensionSavingsTaxCharges?.let {
                add("Pension Savings Tax Charges" to formatPounds(it))
            }
            incomeTax.statePensionLumpSumCharges?.let {
                add("State Pension Lump Sum Charges" to formatPounds(it))
            }
            incomeTax.payeUnderpaymentsCodedOut?.let { add("PAYE Underpayments Coded Out" to formatPounds(it)) }
            incomeTax.totalIncomeTaxDue?.let { add("Total Income Tax Due" to formatPounds(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun PayPensionsProfitSection(
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent,
) {
    // No SectionHeader is added here; the title is passed to IncomeTaxComponentSection instead.
    sectionCard {
        IncomeTaxComponentSection("Pay, Pensions & Profit", component)
    }
}
