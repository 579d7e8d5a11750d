package unnamed

import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

// This file holds part of the tax calculation dialog's top-level functions. This part renders the
// student loans, income-source and profit-and-loss sections of the calculation, each as a section
// card wrapping a content block.
//
// Members declared elsewhere that this code uses:
//   fun SectionCard(title (optional, defaults to none), content: @Composable ColumnScope.() -> Unit)
//   fun studentLoansContent(list: List<*>, scope: ColumnScope)
//   fun formatPounds(value: Double): String
//   fun formatWholePounds(value: Int): String
//   fun SectionHeader(title: String)
//   fun InfoTable(rows: List<Pair<String, String>>)
//   object DateFormatter { fun formatPeriod(start: String?, end: String?): String; fun formatDate(date: String): String }
@Composable
private fun StudentLoansSection(list: List<*>) {
    // studentLoansContent takes the column scope as an ordinary parameter, so the card's receiver
    // is passed in as `this`.
    SectionCard { studentLoansContent(list, this) }
}

@Composable
private fun BusinessIncomeSourceSection(
    source: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    // The header falls back to the type when the name is null or blank, and shows the zero-based
    // index as one-based, so index 0 appears as "[1]".
    val header = "Business Income Sources — ${source.incomeSourceName?.ifBlank { null } ?: source.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        add("Type" to source.incomeSourceType)
        // The Name row is added for any non-null name, even a blank one.
        source.incomeSourceName?.let { add("Name" to it) }
        add("Source" to source.source)
        add(
            "Accounting Period" to DateFormatter.formatPeriod(
                source.accountingPeriodStartDate,
                source.accountingPeriodEndDate
            )
        )
        add("Latest Period End" to DateFormatter.formatDate(source.latestPeriodEndDate))
        source.commencementDate?.let { add("Commencement Date" to DateFormatter.formatDate(it)) }
        source.cessationDate?.let { add("Cessation Date" to DateFormatter.formatDate(it)) }
    }
    SectionCard { SectionHeader(header); InfoTable(rows) }
}

@Composable
private fun NonBusinessIncomeSourceSection(
    source: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    val header = "Non-Business Income Sources — ${source.incomeSourceName?.ifBlank { null } ?: source.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        add("Type" to source.incomeSourceType)
        source.incomeSourceName?.let { add("Name" to it) }
        add("Source" to source.source)
        add("Start Date" to DateFormatter.formatDate(source.startDate))
        source.endDate?.let { add("End Date" to DateFormatter.formatDate(it)) }
    }
    SectionCard { SectionHeader(header); InfoTable(rows) }
}

@Composable
private fun BusinessProfitAndLossSection(
    loss: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int
) {
    val header = "Business Profit & Loss — ${loss.incomeSourceName?.ifBlank { null } ?: loss.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        add("Type" to loss.incomeSourceType)
        // Each optional figure adds a row only when non-null, so the table leaves out absent
        // values rather than showing empty cells. Rows appear in the order they are added.
        loss.totalIncome?.let { add("Total Income" to formatPounds(it)) }
        loss.totalExpenses?.let { add("Total Expenses" to formatPounds(it)) }
        loss.netProfit?.let { add("Net Profit" to formatPounds(it)) }
        loss.netLoss?.let { add("Net Loss" to formatPounds(it)) }
        loss.adjustedProfit?.let { add("Adjusted Profit" to formatPounds(it)) }
        loss.adjustedLoss?.let { add("Adjusted Loss" to formatPounds(it)) }
        // From here on the figures are whole-pound Ints and go through formatWholePounds; the
        // figures above are Doubles formatted with formatPounds.
        loss.taxableProfit?.let { add("Taxable Profit" to formatWholePounds(it)) }
        loss.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatWholePounds(it)) }
        loss.totalBroughtForwardIncomeTaxLosses?.let { add("Total Brought Forward Losses" to formatWholePounds(it)) }
        loss.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatWholePounds(it)) }
        loss.taxableProfitAfterIncomeTaxLossesDeduction?.let { add("Taxable Profit After Loss Deductions" to formatWholePounds(it)) }
    }
    SectionCard { SectionHeader(header); InfoTable(rows) }
}

@Composable
private fun ForeignPropertyIncomeSection(
    income: IndividualCalculation.Calculation.ForeignPropertyIncome,
    index: Int
) {
    // The header is keyed on the country code rather than a source name.
    val header = "Foreign Property Income — ${income.countryCode} [${index + 1}]"
    val rows = buildList {
        add("Type" to income.incomeSourceType)
        add("Country" to income.countryCode)
        income.totalIncome?.let { add("Total Income" to formatPounds(it)) }
        income.totalExpenses?.let { add("Total Expenses" to formatPounds(it)) }
        income.netProfit?.let { add("Net Profit" to formatPounds(it)) }
        income.netLoss?.let { add("Net Loss" to formatPounds(it)) }
        income.totalAdditions?.let { add("Total Additions" to formatPounds(it)) }
        income.totalDeductions?.let { add("Total Deductions" to formatPounds(it)) }
        income.adjustedProfit?.let { add("Adjusted Profit" to formatPounds(it)) }
        income.adjustedLoss?.let { add("Adjusted Loss" to formatPounds(it)) }
        income.foreignTaxPaid?.let { add("Foreign Tax Paid" to formatPounds(it)) }
        // Unlike the business section, this taxable profit is passed to formatPounds, which takes
        // a Double.
        income.taxableProfit?.let { add("Taxable Profit" to formatPounds(it)) }
        income.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatPounds(it)) }
    }
    SectionCard { SectionHeader(header); InfoTable(rows) }
}
