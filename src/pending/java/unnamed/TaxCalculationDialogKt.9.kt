package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

// -- Foreign Tax for FTCR --

// The card's content is built by foreignTaxForFtcrSection.
@Composable
private fun ForeignTaxForFtcrCard(amount: Double) {
    SectionCard {
        // The card's content scope is passed in explicitly so the section's rows are drawn inside
        // this card.
        foreignTaxForFtcrSection(amount, this)
    }
}

// -- Notional Tax --

@Composable
private fun NotionalTaxCard(chargeableGains: Double) {
    SectionCard {
        SectionHeader("Notional Tax")
        // This row is always shown, even when the gains are zero.
        LabelValueRows(
            listOf("Chargeable Gains" to formatMoney(chargeableGains))
        )
    }
}

// -- Tax Deducted at Source --

@Composable
private fun TaxDeductedAtSourceCard(tds: IndividualCalculation.Calculation.TaxDeductedAtSource) {
    SectionCard {
        SectionHeader("Tax Deducted at Source")
        LabelValueRows(
            buildList {
                // Each null field is left out rather than shown as zero, and rows keep this fixed
                // order. If every field is null, the card shows only its header.
                tds.bbsi?.let { add("Bank & Building Society Interest" to formatMoney(it)) }
                tds.ukLandAndProperty?.let { add("UK Land & Property" to formatMoney(it)) }
                tds.cis?.let { add("CIS" to formatMoney(it)) }
                tds.securities?.let { add("Securities" to formatMoney(it)) }
                tds.voidedIsa?.let { add("Voided ISA" to formatMoney(it)) }
                tds.payeEmployments?.let { add("PAYE Employments" to formatMoney(it)) }
                tds.occupationalPensions?.let { add("Occupational Pensions" to formatMoney(it)) }
                tds.stateBenefits?.let { add("State Benefits" to formatMoney(it)) }
                tds.specialWithholdingTaxOrUkTaxPaid?.let {
                    add("Special Withholding Tax / UK Tax Paid" to formatMoney(it))
                }
                tds.inYearAdjustmentCodedInLaterTaxYear?.let {
                    add("In-Year Adjustment Coded in Later Tax Year" to formatMoney(it))
                }
                tds.taxTakenOffTradingIncome?.let {
                    add("Tax Taken Off Trading Income" to formatMoney(it))
                }
                tds.taxTakenOffPartnerIncome?.let {
                    add("Tax Taken Off Partner Income" to formatMoney(it))
                }
            }
        )
    }
}

// -- Coded Out Underpayments --

@Composable
private fun CodedOutUnderpaymentsCard(cou: IndividualCalculation.Calculation.CodedOutUnderpayments) {
    SectionCard {
        SectionHeader("Coded Out Underpayments")
        LabelValueRows(
            buildList {
                // As above, null totals are skipped, so the card can end up with just its header.
                cou.totalPayeUnderpayments?.let {
                    add("Total PAYE Underpayments" to formatMoney(it))
                }
                cou.totalSelfAssessmentUnderpayments?.let {
                    add("Total SA Underpayments" to formatMoney(it))
                }
                cou.totalCollectedSelfAssessmentUnderpayments?.let {
                    add("Total Collected SA Underpayments" to formatMoney(it))
                }
                cou.totalUncollectedSelfAssessmentUnderpayments?.let {
                    add("Total Uncollected SA Underpayments" to formatMoney(it))
                }
            }
        )
    }
}

// -- Student Loans --

@Composable
private fun ColumnScope.StudentLoansSection(studentLoans: List<IndividualCalculation.Calculation.StudentLoan>) {
    SectionHeader("Student Loans")
    studentLoans.forEachIndexed { index, loan ->
        SubSectionHeader("Plan ${loan.planType}")
        LabelValueRows(
            buildList {
                loan.studentLoanTotalIncomeAmount?.let {
                    add("Total Income Amount" to formatMoney(it))
                }
                loan.studentLoanChargeableIncomeAmount?.let {
                    add("Chargeable Income Amount" to formatMoney(it))
                }
                loan.studentLoanRepaymentAmount?.let {
                    add("Repayment Amount" to formatMoney(it))
                }
                loan.studentLoanDeductionsFromEmployment?.let {
                    add("Deductions from Employment" to formatMoney(it))
                }
                loan.studentLoanRepaymentAmountNetOfDeductions?.let {
                    add("Repayment Net of Deductions" to formatMoney(it))
                }
                loan.studentLoanApportionedIncomeThreshold?.let {
                    // The threshold is formatted as whole money, while every other amount here
                    // uses formatMoney.
                    add("Apportioned Income Threshold" to formatWholeMoney(it))
                }
                loan.studentLoanRate?.let {
                    // The rate is shown as stored with a percent sign appended and is not
                    // rescaled, so 9.0 displays as "9.0%".
                    add("Rate" to "$it%")
                }
                loan.payeIncomeForStudentLoan?.let {
                    add("PAYE Income for Student Loan" to formatMoney(it))
                }
                loan.nonPayeIncomeForStudentLoan?.let {
                    add("Non-PAYE Income for Student Loan" to formatMoney(it))
                }
            }
        )
        // Dividers go only between plans, never after the last one, so the card's own bottom edge
        // isn't doubled. An empty list renders just the header, because lastIndex is -1 and the
        // loop never runs.
        val isNotEndOfSection = index < studentLoans.lastIndex
        if (isNotEndOfSection) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
