package unnamed

import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Composable sections of the tax calculation dialog: reliefs, marriage allowance transferred in,
// pension contribution reliefs, gift aid, high income child benefit charge and pension savings
// tax charges, each shown in a section card. Members used here that are declared elsewhere:
//   ColumnScope.reliefsSection(Reliefs)
//   sectionCard(content)
//   SectionHeader(String)
//   InfoTable(List)
//   formatPounds(Double)
//   formatWholePounds(Int)
@Composable
private fun ReliefsSection(
    reliefs: IndividualCalculation.Calculation.Reliefs
) {
    sectionCard {
        // reliefsSection is a ColumnScope extension, so it can be called here only because the
        // content lambda's receiver supplies that scope.
        reliefsSection(reliefs)
    }
}


@Composable
private fun MarriageAllowanceTransferredInSection(
    marriageAllowance: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    sectionCard {
        SectionHeader("Marriage Allowance Transferred In")
        // Rows are added only for non-null fields, and the order of the blocks below is the order
        // shown. If every field is null, the header still renders above an empty table.
        val rows = mutableListOf<Pair<String, String>>()

        marriageAllowance.amount?.let { amount ->
            rows += "Amount" to formatPounds(amount)
        }
        // The rate is printed through toString with "%" appended, so a value of 20 shows as "20%".
        // No rounding or pound formatting applies.
        marriageAllowance.rate?.let { rate ->
            rows += "Rate" to "$rate%"
        }


        InfoTable(rows)
    }
}

@Composable
private fun PensionContributionReliefsSection(
    pensionReliefs: IndividualCalculation.Calculation.PensionContributionReliefs
) {
    sectionCard {
        SectionHeader("Pension Contribution Reliefs")
        val rows = mutableListOf<Pair<String, String>>()

        pensionReliefs.totalPensionContributionReliefs?.let { total ->
            rows += "Total Pension Contribution Reliefs" to formatPounds(total)
        }
        // A null pensionContributionDetail drops both the regular and the one-off row, just as
        // each null field does on its own.
        pensionReliefs.pensionContributionDetail?.regularPensionContributions?.let { regular ->
            rows += "Regular Pension Contributions" to formatPounds(regular)
        }
        pensionReliefs.pensionContributionDetail?.oneOffPensionContributionsPaid?.let { oneOff ->
            rows += "One-Off Pension Contributions Paid" to formatPounds(oneOff)
        }


        InfoTable(rows)
    }
}

@Composable
private fun GiftAidSection(
    giftAid: IndividualCalculation.Calculation.GiftAid
) {
    sectionCard {
        SectionHeader("Gift Aid")
        val rows = mutableListOf<Pair<String, String>>()

        // Gross payments go through formatWholePounds instead of formatPounds, matching the Int it
        // takes.
        giftAid.grossGiftAidPayments?.let { payments ->
            rows += "Gross Gift Aid Payments" to formatWholePounds(payments)
        }
        giftAid.rate?.let { rate ->
            rows += "Rate" to "$rate%"
        }
        giftAid.giftAidTax?.let { tax ->
            rows += "Gift Aid Tax" to formatPounds(tax)
        }
        giftAid.giftAidTaxReductions?.let { reductions ->
            rows += "Gift Aid Tax Reductions" to formatPounds(reductions)
        }
        giftAid.incomeTaxChargedAfterGiftAidTaxReductions?.let { chargedAfter ->
            rows += "Income Tax After Gift Aid Reductions" to formatPounds(chargedAfter)
        }
        giftAid.giftAidCharge?.let { charge ->
            rows += "Gift Aid Charge" to formatPounds(charge)
        }

        InfoTable(rows)
    }
}

@Composable
private fun HighIncomeChildBenefitChargeSection(
    chargeILP: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge
) {
    sectionCard {
        SectionHeader("High Income Child Benefit Charge")
        val rows = mutableListOf<Pair<String, String>>()

        chargeILP.adjustedNetIncome?.let { income ->
            rows += "Adjusted Net Income" to formatPounds(income)
        }
        chargeILP.amountOfChildBenefitReceived?.let { amount ->
            rows += "Child Benefit Received" to formatPounds(amount)
        }
        // The threshold uses formatWholePounds for the same reason as the gift aid payments.
        chargeILP.incomeThreshold?.let { threshold ->
            rows += "Income Threshold" to formatWholePounds(threshold)
        }
        // The taper and the rate are both shown as raw values with "%" appended, like the other
        // rates.
        chargeILP.childBenefitChargeTaper?.let { taper ->
            rows += "Charge Taper" to "$taper%"
        }
        chargeILP.rate?.let { rate ->
            rows += "Rate" to "$rate%"
        }
        chargeILP.highIncomeBenefitCharge?.let { charge ->
            rows += "High Income Benefit Charge" to formatPounds(charge)
        }

        InfoTable(rows)
    }
}

@Composable
private fun PensionSavingsTaxChargesSection(
    pensionSavings: IndividualCalculation.Calculation.PensionSavingsTaxCharges
) {
    sectionCard {
        SectionHeader("Pension Savings Tax Charges")
        val rows = mutableListOf<Pair<String, String>>()

        pensionSavings.totalPensionCharges?.let { total ->
            rows += "Total Pension Charges" to formatPounds(total)
        }
        pensionSavings.totalTaxPaid?.let { paid ->
            rows += "Total Tax Paid" to formatPounds(paid)
        }
        pensionSavings.totalPensionChargesDue?.let { due ->
            rows += "Total Pension Charges Due" to formatPounds(due)
        }


        InfoTable(rows)
    }
}
