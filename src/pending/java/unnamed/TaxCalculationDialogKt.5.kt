package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcmtd.data.IndividualCalculation

// Foreign income, other income and share schemes income sections of the tax calculation dialog.

@Composable
private fun ForeignIncomeContent(income: IndividualCalculation.Calculation.ForeignIncome, scope: ColumnScope) {
    with(scope) {
        SectionHeader("Foreign Income")
        // Each pair is added only when its value is non-null, so absent amounts drop out of the
        // table rather than showing as zero. The list passed to InfoTable may therefore be empty.
        val fields = buildList {
            income.chargeableOverseasPensionsStateBenefitsRoyalties?.let {
                add("Chargeable Overseas Pensions / Benefits / Royalties" to formatPounds(it))
            }
            income.chargeableAllOtherIncomeReceivedWhilstAbroad?.let {
                add("Other Income Received Whilst Abroad" to formatPounds(it))
            }
            income.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatPounds(it)) }
            // Only the gain amount of the overseas income and gains block is shown.
            income.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatPounds(it)) }
        }
        InfoTable(fields)

        val details = income.overseasPensionsStateBenefitsRoyaltiesDetail
        // The sub-table and its header appear only when the detail list is present and has at
        // least one entry.
        if (!details.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("Overseas Pensions / Benefits / Royalties")
            // Each row is the country code, then gross, net and tax deducted. A missing amount
            // shows an em dash, so every row keeps four cells matching the columns.
            TaxBandTable(
                columns = listOf("Country", "Gross", "Net", "Tax Deducted"),
                rows = details.map { d ->
                    listOf(
                        d.countryCode,
                        d.grossIncome?.let { formatPounds(it) } ?: "\u2014",
                        d.netIncome?.let { formatPounds(it) } ?: "\u2014",
                        d.taxDeducted?.let { formatPounds(it) } ?: "\u2014"
                    )
                }
            )
        }

        val otherDetails = income.allOtherIncomeReceivedWhilstAbroadDetail
        // This follows the same rules as the pension table above: it is shown only when the list
        // is non-empty, and a missing amount shows an em dash.
        if (!otherDetails.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("All Other Income Received Whilst Abroad")
            TaxBandTable(
                columns = listOf("Country", "Gross", "Net", "Tax Deducted"),
                rows = otherDetails.map { d ->
                    listOf(
                        d.countryCode,
                        d.grossIncome?.let { formatPounds(it) } ?: "\u2014",
                        d.netIncome?.let { formatPounds(it) } ?: "\u2014",
                        d.taxDeducted?.let { formatPounds(it) } ?: "\u2014"
                    )
                }
            )
        }
    }
}

@Composable
private fun ForeignIncomeSection(income: IndividualCalculation.Calculation.ForeignIncome) {
    // The sectionCard block's receiver is passed as the ColumnScope, so the content lays out
    // inside the card's column.
    sectionCard { ForeignIncomeContent(income, this) }
}

@Composable
private fun OtherIncomeContent(income: IndividualCalculation.Calculation.OtherIncome, scope: ColumnScope) {
    with(scope) {
        SectionHeader("Other Income")
        val fields = buildList {
            // This section uses formatWholePounds, while the other sections use formatPounds.
            income.totalOtherIncome?.let { add("Total Other Income" to formatWholePounds(it)) }
            income.postCessationIncome?.totalPostCessationReceipts?.let {
                add("Total Post-Cessation Receipts" to formatWholePounds(it))
            }
        }
        InfoTable(fields)
    }
}

@Composable
private fun OtherIncomeSection(income: IndividualCalculation.Calculation.OtherIncome) {
    sectionCard { OtherIncomeContent(income, this) }
}

@Composable
private fun ShareSchemesIncomeContent(income: IndividualCalculation.Calculation.ShareSchemesIncome, scope: ColumnScope) {
    with(scope) {
        SectionHeader("Share Schemes Income")
        val fields = buildList {
            income.totalIncome?.let { add("Total Income" to formatPounds(it)) }
        }
        InfoTable(fields)

        val details = income.shareSchemeDetail
        if (!details.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("Share Scheme Details")
            // taxableAmount is formatted without a null fallback, while a missing employer name
            // shows an em dash.
            TaxBandTable(
                columns = listOf("Type", "Employer", "Taxable Amount"),
                rows = details.map { d ->
                    listOf(d.type, d.employerName ?: "\u2014", formatPounds(d.taxableAmount))
                }
            )
        }
    }
}

@Composable
private fun ShareSchemesIncomeSection(income: IndividualCalculation.Calculation.ShareSchemesIncome) {
    sectionCard { ShareSchemesIncomeContent(income, this) }
}
