package unnamed

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Employment and pensions income and partner income sections of the tax calculation screen.
// Each section is a card holding a header and a table of label/value rows.
@Composable
private fun employmentAndPensionsIncomeItem(
    income: IndividualCalculation.Calculation.EmploymentAndPensionsIncome,
) {
    sectionCard {
        SectionHeader("Employment & Pensions Income")
        // Only non-null totals become rows, so this list is empty when every total is absent.
        val basicRows = buildList {
            income.totalPayeEmploymentAndLumpSumIncome?.let {
                add("Total PAYE Employment & Lump Sum Income" to formatPounds(it))
            }
            income.totalOccupationalPensionIncome?.let { add("Total Occupational Pension Income" to formatPounds(it)) }
            income.totalBenefitsInKind?.let { add("Total Benefits in Kind" to formatPounds(it)) }
            income.tipsIncome?.let { add("Tips Income" to formatPounds(it)) }
        }
        InfoTable(basicRows)

        val empDetails = income.employmentAndPensionsIncomeDetail
        // Null and empty lists both skip this block, so the sub-section header never appears
        // without at least one employment under it.
        if (!empDetails.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("Employment Details")
            empDetails.forEachIndexed { idx, detail ->
                val rows = buildList {
                    detail.employerName?.let { add("Employer" to it) }
                    detail.employerRef?.let { add("Employer Ref" to it) }
                    // A null flag omits the row rather than showing No. The two flags below follow
                    // the same rule.
                    detail.occupationalPension?.let { add("Occupational Pension" to if (it) "Yes" else "No") }
                    detail.source?.let { add("Source" to it) }
                    detail.startDate?.let { add("Start Date" to DateFormatter.formatDate(it)) }
                    detail.dateEmploymentEnded?.let { add("End Date" to DateFormatter.formatDate(it)) }
                    detail.taxablePayToDate?.let { add("Taxable Pay to Date" to formatPounds(it)) }
                    detail.totalTaxToDate?.let { add("Total Tax to Date" to formatPounds(it)) }
                    detail.offPayrollWorker?.let { add("Off-Payroll Worker" to if (it) "Yes" else "No") }
                    detail.disguisedRemuneration?.let { add("Disguised Remuneration" to if (it) "Yes" else "No") }
                }
                InfoTable(rows)
                // Divider between employments, not after the last one
                if (idx < empDetails.lastIndex) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun partnerIncomeItem(amount: Double) {
    sectionCard {
        SectionHeader("Partner Income")
        // The amount is non-null, so this row always appears when the item is shown, even for
        // zero.
        InfoTable(listOf("Total Partner Income" to formatPounds(amount)))
    }
}
