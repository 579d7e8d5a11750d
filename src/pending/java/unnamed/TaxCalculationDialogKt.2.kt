package unnamed

import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Builds the sections shown for a calculation, in display order; sections with no data are left out.
fun buildSummaryContents(
    account: ActiveAccount,
    expanded: Boolean,
    compact: Boolean,
    obligation: FinalDeclarationObligation?,
    progress: SubmissionProgress,
    calculation: IndividualCalculation
): List<@Composable () -> Unit> {

    val metadata = calculation.metadata
    val inputs = calculation.inputs
    val personalInformation = inputs.personalInformation

    val incomeSources = inputs.incomeSources

    val calc = calculation.calculation
    val taxCalculation = calc?.taxCalculation
    val incomeTax = taxCalculation?.incomeTax
    val nics = taxCalculation?.nics
    val cgt = taxCalculation?.capitalGainsTax
    val messages = calculation.messages

    return buildList {

        add {
            TaxCalculationMetadataContent(compact, expanded, metadata, account, obligation, progress)
        }

        if (messages != null && (!messages.errors.isNullOrEmpty() || !messages.warnings.isNullOrEmpty() || !messages.info.isNullOrEmpty())) {
            add { MessagesSection(messages) }
        }

        calc?.incomeSummaryTotals?.let { totals ->
            add { IncomeSummaryTotalsSection(totals) }
        }

        calc?.dividendsIncome?.let { dividendsIncome ->
            add { DividendsIncomeSection(dividendsIncome) }
        }

        calc?.savingsAndGainsIncome?.let { savingsAndGainsIncome ->
            add { SavingsAndGainsIncomeSection(savingsAndGainsIncome) }
        }

        calc?.chargeableEventGainsIncome?.let { chargeableEventGainsIncome ->
            add { ChargeableEventGainsSection(chargeableEventGainsIncome) }
        }

        calc?.stateBenefitsIncome?.let { stateBenefitsIncome ->
            add { StateBenefitsSection(stateBenefitsIncome) }
        }

        calc?.employmentAndPensionsIncome?.let { epIncome ->
            add { employmentAndPensionsIncomeItem(epIncome) }
        }

        calc?.partnerIncome?.totalPartnerIncome?.let { partnerIncome ->
            add { partnerIncomeItem(partnerIncome) }
        }

        calc?.foreignIncome?.let { fi ->
            add { ForeignIncomeSection(fi) }
        }

        calc?.otherIncome?.let { oi ->
            add { OtherIncomeSection(oi) }
        }

        calc?.shareSchemesIncome?.let { shareSchemesIncome ->
            add { ShareSchemesIncomeSection(shareSchemesIncome) }
        }

        calc?.transitionProfit?.let { transitionProfit ->
            add { TransitionProfitSection(transitionProfit) }
        }

        calc?.royaltyPayments?.let { royaltyPayments ->
            add { RoyaltyPaymentsSection(royaltyPayments) }
        }

        incomeTax?.let { itax ->

            add { IncomeTaxSection(itax) }

            itax.payPensionsProfit?.let { ppp ->
                add { IncomeTaxComponentSection(ppp) }
            }

            itax.savingsAndGains?.let { sag ->
                add { SavingsAndGainsSection(sag) }
            }

            itax.dividends?.let { div ->
                add { DividendsSection(div) }
            }
            itax.lumpSums?.let { ls ->
                add { LumpSumsSection(ls) }
            }
            itax.gainsOnLifePolicies?.let { glp ->
                add { LifePolicyGainsSection(glp) }
            }
        }

        nics?.let { n ->
            add { NicsSection(n) }
            n.class4Nics?.nic4Bands?.takeIf { it.isNotEmpty() }?.let { bands ->
                add { Class4NicBandsSection(bands) }
            }
        }

        cgt?.let { capitalGainsTax ->
            add { CapitalGainsTaxSection(capitalGainsTax) }
        }

        taxCalculation?.let { tc ->
            add { TaxLiabilitySection(tc) }
        }

        calc?.reliefs?.let { reliefs ->
            add { ReliefsSection(reliefs) }
        }

        calc?.marriageAllowanceTransferredIn?.let { marriageAllowanceTransferredIn ->
            add { MarriageAllowanceTransferredInSection(marriageAllowanceTransferredIn) }
        }

        calc?.pensionContributionReliefs?.let { pensionContributionReliefs ->
            add { PensionContributionReliefsSection(pensionContributionReliefs) }
        }

        calc?.giftAid?.let { giftAid ->
            add { GiftAidSection(giftAid) }
        }

        calc?.highIncomeChildBenefitCharge?.let { highIncomeChildBenefitCharge ->
            add { HighIncomeChildBenefitChargeSection(highIncomeChildBenefitCharge) }
        }

        calc?.pensionSavingsTaxCharges?.let { pensionSavingsTaxCharges ->
            add { PensionSavingsTaxChargesSection(pensionSavingsTaxCharges) }
        }

        calc?.seafarersDeductions?.let { seafarersDeductions ->
            add { SeafarersDeductionsContent(seafarersDeductions) }
        }

        calc?.allowancesAndDeductions?.let { allowancesAndDeductions ->
            add { AllowancesAndDeductionsContent(allowancesAndDeductions) }
        }

        calc?.employmentExpenses?.let { employmentExpenses ->
            add { EmploymentExpensesContent(employmentExpenses) }
        }

        calc?.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { foreignTax ->
            add { GainsTaxCard(foreignTax) }
        }

        calc?.notionalTax?.chargeableGains?.let { chargeableGains ->
            add { NotionalTaxCard(chargeableGains) }
        }

        calc?.taxDeductedAtSource?.let { taxDeductedAtSource ->
            add { TaxDeductedAtSourceCard(taxDeductedAtSource) }
        }

        calc?.codedOutUnderpayments?.let { codedOutUnderpayments ->
            add { CodedOutUnderpaymentsCard(codedOutUnderpayments) }
        }

        calc?.studentLoans?.takeIf { it.isNotEmpty() }?.let { studentLoans ->
            add { StudentLoansSection(studentLoans) }
        }

        // Sources of Income

        incomeSources.businessIncomeSources?.takeIf { it.isNotEmpty() }?.let { sources ->
            sources.forEachIndexed { index, source ->
                add { BusinessIncomeSourceSection(source, index) }
            }
        }

        calc?.businessProfitAndLoss?.takeIf { it.isNotEmpty() }?.let { businessProfitAndLoss ->
            businessProfitAndLoss.forEachIndexed { index, profitLoss ->
                add { BusinessProfitAndLossSection(profitLoss, index) }
            }
        }

        incomeSources.nonBusinessIncomeSources?.takeIf { it.isNotEmpty() }?.let { sources ->
            sources.forEachIndexed { index, source ->
                add { NonBusinessIncomeSourceSection(source, index) }
            }
        }

        calc?.foreignPropertyIncome?.takeIf { it.isNotEmpty() }?.let { foreignProperty ->
            foreignProperty.forEachIndexed { index, fpi ->
                add {
                    ForeignPropertyIncomeSection(fpi, index)
                }
            }
        }

        // Calculation Details

        calc?.endOfYearEstimate?.let { endOfYearEstimate ->
            add { EndOfYearEstimateSection(endOfYearEstimate) }
        }

        calc?.previousCalculation?.let { previousCalculation ->
            add { PreviousCalculationSection(previousCalculation) }
        }

        // Inputs

        inputs.annualAdjustments?.takeIf { it.isNotEmpty() }?.let { annualAdjustments ->
            add { AnnualAdjustmentsSection(annualAdjustments) }
        }

        inputs.constructionIndustryScheme?.takeIf { it.isNotEmpty() }?.let { constructionIndustryScheme ->
            add { CisContractorsSection(constructionIndustryScheme) }
        }

        inputs.allowancesReliefsAndDeductions?.takeIf { it.isNotEmpty() }?.let { allowancesReliefsAndDeductions ->
            add { AllowancesSection(allowancesReliefsAndDeductions) }
        }

        inputs.pensionContributionAndCharges?.takeIf { it.isNotEmpty() }?.let { pensionContributionAndCharges ->
            add { PensionSection(pensionContributionAndCharges) }
        }

        inputs.other?.takeIf { it.isNotEmpty() }?.let { other ->
            add { OtherInputsSection(other) }
        }

        add {
            CalculationSummarySection(metadata)
        }

        add {
            personalInformationCard(personalInformation)
        }
    }
}
