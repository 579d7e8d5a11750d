package unnamed

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IndividualCalculation

// This file holds part of the tax calculation dialog's section builders. It renders the
// construction industry, allowance, pension, other input and calculation summary sections.
// Members used here and declared elsewhere in the class:
//   TaxCalcSubSectionHeader(title: String)
//   TaxBandTable(header: List<String>, rows: List<List<String>>)
//   kvSection(content: @Composable ColumnScope.() -> Unit), its first parameter left at its default
//   formatPounds(amount)
private fun cisContractorsSection(list: List<IndividualCalculation.Inputs.CisContractor>): @Composable () -> Unit = {
    kvSection {
        SectionHeader("Construction Industry Scheme")
        list.forEachIndexed { index, contractor ->
            val title = contractor.contractorName ?: contractor.employerRef
            // The title falls back to the employer reference when there is no contractor name.
            TaxCalcSubSectionHeader(title)
            InfoTable(buildList {
                add("Employer Ref" to contractor.employerRef)
                contractor.contractorName?.let { add("Contractor Name" to it) }
            })
            // Contractors with no period data get no deductions table, only the reference rows
            // above.
            if (contractor.periodData.isNotEmpty()) {
                TaxBandTable(
                    header = listOf("Period", "Source", "Deduction"),
                    rows = contractor.periodData.map { pd ->
                        listOf(
                            DateFormatter.formatPeriod(pd.deductionFromDate, pd.deductionToDate),
                            pd.source,
                            formatPounds(pd.deductionAmount)
                        )
                    }
                )
            }
            // The divider goes only between contractors, never after the last one. An empty list
            // draws none, since lastIndex is then -1.
            if (index < list.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * Each section returns a composable lambda rather than drawing directly. The caller decides when
 * it is composed.
 */
private fun allowancesSection(list: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>): @Composable () -> Unit = {
    kvSection {
        SectionHeader("Allowances, Reliefs & Deductions (Inputs)")
        // There is one row per input in list order. A missing timestamp shows as "—" and is not
        // passed through DateFormatter.
        TaxBandTable(
            header = listOf("Type", "Source", "Submitted"),
            rows = list.map { item ->
                listOf(item.type, item.source, item.submittedTimestamp ?: "—")
            }
        )
    }
}

private fun pensionSection(list: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>): @Composable () -> Unit = {
    kvSection {
        SectionHeader("Pension Contribution & Charges (Inputs)")
        TaxBandTable(
            header = listOf("Type", "Source", "Submitted"),
            rows = list.map { item ->
                listOf(item.type, item.source, item.submissionTimestamp ?: "—")
            }
        )
    }
}

private fun otherInputsSection(list: List<IndividualCalculation.Inputs.OtherInput>): @Composable () -> Unit = {
    kvSection {
        SectionHeader("Other Inputs")
        TaxBandTable(
            header = listOf("Type", "Submitted On"),
            rows = list.map { item ->
                listOf(item.type, item.submittedOn ?: "—")
            }
        )
    }
}

private fun calculationSummarySection(meta: IndividualCalculation.Metadata): @Composable () -> Unit = {
    kvSection {
        SectionHeader("Calculation Summary")
        InfoTable(buildList {
            add("Calculation ID" to meta.calculationId)
            add("Tax Year" to meta.taxYear)
            add("Type" to meta.calculationType)
            add("Reason" to meta.calculationReason)
            add("Requested By" to meta.requestedBy)
            add("Period" to DateFormatter.formatPeriod(meta.periodFrom, meta.periodTo))
            // Each timestamp row is added only when its value is present, so a summary may show
            // none of them. The order of Calculated, Finalised, Confirmed is kept.
            meta.calculationTimestamp?.let { add("Calculated" to DateFormatter.formatTimestamp(it)) }
            meta.finalisationTimestamp?.let { add("Finalised" to DateFormatter.formatTimestamp(it)) }
            meta.confirmationTimestamp?.let { add("Confirmed" to DateFormatter.formatTimestamp(it)) }
        })
    }
}

/**
 * This returns planType unchanged.
 */
private fun IndividualCalculation.Inputs.PersonalInformation.StudentLoanPlan.readableName(): CharSequence = planType
