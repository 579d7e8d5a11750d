/*
 * Renders a tax calculation inside an app dialog as a stack of cards, one for each part of the
 * calculation that holds data. TaxCalculationDialog chooses between two views. It shows a centred
 * error view when the calculation body is absent or an error is reported. Otherwise it calls a
 * second TaxCalculationDialog overload, which receives the account, obligation, progress and
 * callbacks. buildSummaryContents walks the IndividualCalculation once and returns an ordered list
 * of composable entries, adding one only for values that are non-null and, for lists, non-empty.
 * Each section composable turns its model into label/value pairs, skipping absent optional fields,
 * and passes them to InfoTable or TaxBandTable inside a SectionCard, with amounts formatted by
 * formatPounds or formatWholePounds.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.image.BufferedImage
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Error
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax

/**
 * Wraps the calculation in showAppDialog and, on each recomposition, picks the error view or the
 * detailed view. All values and callbacks are forwarded unchanged, except onConfirmDeclaration,
 * which is adapted so that it takes the calculation ID from the metadata handed back by the inner
 * view.
 */
@Composable
fun TaxCalculationDialog(
  activeAccount: ActiveAccount,
  isTestMode: Boolean,
  obligation: FinalDeclarationObligation?,
  submissionProgress: SubmitStatus,
  individualTaxCalculation: IndividualCalculation,
  onConfirmDeclaration: (
    calculationId: String,
    confirmType: String
  ) -> Unit,
  onPrint: (pages: List<BufferedImage>) -> Unit,
  onDismiss: () -> Unit
) {
  // The title appends the obligation's tax year. With a null obligation the Elvis operator inserts
  // an empty string, so the title is the prefix followed by a trailing space. onDismiss goes to
  // the dialog shell here and is also forwarded to the inner view below.
  showAppDialog(
    title = "Tax Calculation ${obligation?.taxYear ?: ""}",
    width = 1_200.dp,
    height = 1_000.dp,
    onDismiss = onDismiss,
    titleContent = { Icon(Icons.Default.Calculate, contentDescription = null, modifier = Modifier.size(24.dp)) }
  ) {
    // Show an error view if the calculation has not been fully completed or HMRC returns an
    // error code when checking for messages.
    if (individualTaxCalculation.calculation == null || individualTaxCalculation.messages?.error != null) {
      // Fills the dialog body and centres the icon, heading and message both ways, so the error
      // view sits in the middle at any dialog size.
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // The large error icon uses the same swatch as the message text below. Its
        // contentDescription is null, so it gives accessibility services nothing to read.
        Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.size(80.dp), tint = AppColors.swatch12)

        // Fixed 20 dp gap between the icon and the heading.
        Spacer(Modifier.height(20.dp))

        // Held with remember, so the value is produced once each time this branch enters the
        // composition rather than on every recomposition.
        val errorHeading = remember { "Something went wrong" }

        Text(text = errorHeading, fontSize = 24.sp)

        // The raw literal begins and ends with line breaks and carries the source indentation.
        // trimLineBreaksToSpace first lets trimIndent strip the common indent and the blank first
        // and last lines, then turns the single remaining inner break into a space, giving one
        // line of text. Inside remember this work runs once while the branch stays composed.
        val message = remember {
          """
          ProtectedCompany is unable to load your tax calculation at this time. Please wait for a
          few minutes and try again later.
          """
            .trimLineBreaksToSpace()
        }

        // The message shares the icon's tint, so the error state reads as one block.
        Text(text = message, color = AppColors.swatch12)
      }
    } else {
      // The confirm callback passes this calculation's ID and the declaration type it confirms.
      TaxCalculationDialog(
        account = activeAccount,
        isAgentSubmission = isTestMode,
        obligation = obligation,
        submitStatus = submissionProgress,
        calculation = individualTaxCalculation,
        tryNotify = { metadata, confirmType -> onConfirmDeclaration(metadata.calculationId, confirmType) },
        selectObligation = onPrint,
        retrieveCalculation = onDismiss
      )
    }
  }
}

// Joins the lines of an indented multi-line text into one line.
private fun String.trimLineBreaksToSpace(): String = trimIndent().replace("\n", " ")

// Builds the sections shown for a calculation, in display order; sections with no data are left out.
fun buildSummaryContents(
    account: ActiveAccount,
    expanded: Boolean,
    compact: Boolean,
    obligation: FinalDeclarationObligation?,
    progress: SubmissionProgress,
    calculation: IndividualCalculation
): List<@Composable () -> Unit> {

    // Metadata is read without a null check. It feeds both the leading calculation card and the
    // trailing calculation summary.
    val metadata = calculation.metadata
    val inputs = calculation.inputs
    // Personal information is passed to the final card without a null check, so that card is
    // always built.
    val personalInformation = inputs.personalInformation

    // The income sources feed the business and non-business source cards. Each of their lists is
    // still checked for null and emptiness further down.
    val incomeSources = inputs.incomeSources

    // calc may be null, so every value taken from it below uses safe calls. When it is null, only
    // the sections that do not depend on it are produced.
    val calc = calculation.calculation
    // The tax figures sit one level deeper. incomeTax, nics and cgt are each null when calc,
    // taxCalculation or that part itself is missing.
    val taxCalculation = calc?.taxCalculation
    val incomeTax = taxCalculation?.incomeTax
    val nics = taxCalculation?.nics
    val cgt = taxCalculation?.capitalGainsTax
    // Messages may be null. Their card is added only when at least one of the three message lists
    // has an entry.
    val messages = calculation.messages

    // The order of the add calls is the order in which the cards appear. Most entries are lambdas,
    // so their section runs only when the entry is invoked for display. Entries passed straight to
    // add further down are built while this list is being built.
    return buildList {

        // Always first: the calculation header card, added whatever the calculation contains.
        add {
            taxCalcContent(compact, expanded, metadata, account, obligation, progress)
        }

        // Example: errors is empty, warnings is null and info holds one entry. The check passes
        // because info is non-empty. If all three lists are null or empty, the card is left out
        // even though messages itself is non-null.
        if (messages != null && (!messages.errors.isNullOrEmpty() || !messages.warnings.isNullOrEmpty() || !messages.info.isNullOrEmpty())) {
            add { messagesSection(messages) }
        }

        // From here, each optional part of calc gives at most one card, and a null calc or a null
        // part leaves the card out. Unlike the lists further on, these objects are not checked for
        // content. An object that is present but has every field null still yields a card with its
        // header and an empty row list.
        calc?.incomeSummaryTotals?.let { totals ->
            add { incomeSummaryTotalsSection(totals) }
        }

        calc?.dividendsIncome?.let { dividendsIncome ->
            add { dividendsIncomeSection(dividendsIncome) }
        }

        calc?.savingsAndGainsIncome?.let { savingsAndGainsIncome ->
            add { SavingsAndGainsSection(savingsAndGainsIncome) }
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

        // Needs both partnerIncome and its totalPartnerIncome to be non-null. The card receives
        // only that number.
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

        // The Income Tax card and its component cards are added together. The components therefore
        // always follow the Income Tax card directly, and none of them appear when incomeTax is
        // null.
        incomeTax?.let { itax ->

            add { IncomeTaxSection(itax) }

            // Each component is optional on its own. Any subset of the five may appear, always in
            // this order.
            itax.payPensionsProfit?.let { ppp ->
                add { PayPensionsProfitSection(ppp) }
            }

            itax.savingsAndGains?.let { sag ->
                add { savingsAndGainsSection(sag) }
            }

            itax.dividends?.let { div ->
                add { dividendsSection(div) }
            }
            itax.lumpSums?.let { ls ->
                add { lumpSumsSection(ls) }
            }
            itax.gainsOnLifePolicies?.let { glp ->
                add { lifePolicyGainsSection(glp) }
            }
        }

        // The NICs card comes first. A separate card for the Class 4 bands follows only when
        // class4Nics exists and its band list has entries.
        nics?.let { n ->
            add { nicsSection(n) }
            // takeIf turns an empty band list into null, so an empty list adds no card instead of
            // an empty one.
            n.class4Nics?.nic4Bands?.takeIf { it.isNotEmpty() }?.let { bands ->
                add { class4NicBandsSection(bands) }
            }
        }

        cgt?.let { capitalGainsTax ->
            add { CapitalGainsTaxCard(capitalGainsTax) }
        }

        // Added whenever taxCalculation exists, even when income tax, NICs and capital gains tax
        // are all absent. The card receives the whole taxCalculation object rather than one part
        // of it.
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

        // Reaches two levels down. The card appears only when the foreign employment amount itself
        // is present, and it receives that amount alone.
        calc?.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { foreignTax ->
            add { ForeignTaxForFtcrCard(foreignTax) }
        }

        // Only chargeableGains is handed to the Notional Tax card. A notionalTax object without
        // that value adds nothing.
        calc?.notionalTax?.chargeableGains?.let { chargeableGains ->
            add { NotionalTaxCard(chargeableGains) }
        }

        calc?.taxDeductedAtSource?.let { taxDeductedAtSource ->
            add { TaxDeductedAtSourceCard(taxDeductedAtSource) }
        }

        calc?.codedOutUnderpayments?.let { codedOutUnderpayments ->
            add { CodedOutUnderpaymentsCard(codedOutUnderpayments) }
        }

        // Empty lists are skipped. This plain lambda has no ColumnScope receiver, so the call
        // resolves to the private one-argument StudentLoansSection, which wraps the loans in a
        // SectionCard, and not to the ColumnScope extension.
        calc?.studentLoans?.takeIf { it.isNotEmpty() }?.let { studentLoans ->
            add { StudentLoansSection(studentLoans) }
        }

        // Sources of Income

        incomeSources.businessIncomeSources?.takeIf { it.isNotEmpty() }?.let { sources ->
            sources.forEachIndexed { index, source ->
                add { BusinessIncomeSourceSection(source, index) }
            }
        }

        // One card per entry. The index passed along becomes the 1-based number in the card
        // header, so the second entry shows as [2]. Business sources from the inputs come first,
        // then these profit-and-loss entries, then the non-business sources.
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

        // Foreign property entries are numbered by their position in this list. Each per-source
        // list numbers independently and starts at [1].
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

        // Shown after the end-of-year estimate when a previous calculation is present.
        calc?.previousCalculation?.let { previousCalculation ->
            add { PreviousCalculationSection(previousCalculation) }
        }

        // Inputs

        inputs.annualAdjustments?.takeIf { it.isNotEmpty() }?.let { annualAdjustments ->
            add { AnnualAdjustmentsSection(annualAdjustments) }
        }

        // Here the section function is called while the list is built, and its return value is the
        // entry itself rather than a lambda wrapping the call. The same holds for the next three
        // input sections and for the calculation summary.
        inputs.constructionIndustryScheme?.takeIf { it.isNotEmpty() }?.let { constructionIndustryScheme ->
            add(cisContractorsSection(constructionIndustryScheme))
        }

        inputs.allowancesReliefsAndDeductions?.takeIf { it.isNotEmpty() }?.let { allowancesReliefsAndDeductions ->
            add(allowancesSection(allowancesReliefsAndDeductions))
        }

        inputs.pensionContributionAndCharges?.takeIf { it.isNotEmpty() }?.let { pensionContributionAndCharges ->
            add(pensionSection(pensionContributionAndCharges))
        }

        inputs.other?.takeIf { it.isNotEmpty() }?.let { other ->
            add(otherInputsSection(other))
        }

        // Always added, from metadata. The list therefore always ends with this summary followed
        // by the personal information card. Together with the first card, every calculation gives
        // at least three entries.
        add(calculationSummarySection(metadata))

        // Last entry, present for every calculation.
        add {
            personalInformationCard(personalInformation)
        }
    }
}

/**
 * Lists messages in fixed groups: all errors first, then warnings, then info. Each row is tagged
 * with its kind and coloured with the theme's error, tertiary or primary colour. A null group is
 * skipped, and buildSummaryContents adds this card only when at least one group has an entry.
 */
@Composable
fun messagesSection(messages: IndividualCalculation.Messages) {
    SectionCard {
        SectionHeader("Messages")
        // 4 dp between rows keeps the messages together as one tight list.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            messages.errors?.forEach { item ->
                TaxCalcMessageRow("Error", item.text, MaterialTheme.colorScheme.error)
            }
            messages.warnings?.forEach { item ->
                TaxCalcMessageRow("Warning", item.text, MaterialTheme.colorScheme.tertiary)
            }
            messages.info?.forEach { item ->
                TaxCalcMessageRow("Info", item.text, MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Only non-null totals become rows, in the fixed order below, and each amount goes through
 * formatWholePounds.
 */
@Composable
fun incomeSummaryTotalsSection(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    SectionCard {
        SectionHeader("Income Summary Totals")
        // If all five totals are null the row list is empty, and InfoTable is still called with it
        // under the header.
        val rows = buildList {
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatWholePounds(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatWholePounds(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatWholePounds(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatWholePounds(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatWholePounds(it)) }
        }
        InfoTable(rows)
    }
}

/**
 * Three optional dividend figures as whole-pound rows. Absent values add no row.
 */
@Composable
fun dividendsIncomeSection(income: IndividualCalculation.Calculation.DividendsIncome) {
    SectionCard {
        SectionHeader("Dividends Income")
        val rows = buildList {
            income.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatWholePounds(it)) }
            income.totalUkDividends?.let { add("Total UK Dividends" to formatWholePounds(it)) }
            income.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatWholePounds(it)) }
        }
        InfoTable(rows)
    }
}

// Employment and pensions income and partner income sections of the tax calculation screen.
// Each section is a card holding a header and a table of label/value rows.
@Composable
private fun employmentAndPensionsIncomeItem(
    income: IndividualCalculation.Calculation.EmploymentAndPensionsIncome,
) {
    // One card in two parts: the totals table, then, when detail entries exist, a sub-heading and
    // one table per employment.
    SectionCard {
        SectionHeader("Employment & Pensions Income")
        // These totals use formatPounds, unlike the whole-pound figures in the income summary
        // card.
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
        // isNullOrEmpty smart-casts empDetails to non-null inside the block. An empty list shows
        // no sub-heading at all.
        if (!empDetails.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("Employment Details")
            empDetails.forEachIndexed { idx, detail ->
                val rows = buildList {
                    detail.employerName?.let { add("Employer" to it) }
                    detail.employerRef?.let { add("Employer Ref" to it) }
                    // Boolean flags become Yes or No. A null flag adds no row, so a missing value
                    // is never shown as No.
                    detail.occupationalPension?.let { add("Occupational Pension" to if (it) "Yes" else "No") }
                    detail.source?.let { add("Source" to it) }
                    // Dates go through DateFormatter.formatDate only when present.
                    detail.startDate?.let { add("Start Date" to DateFormatter.formatDate(it)) }
                    detail.dateEmploymentEnded?.let { add("End Date" to DateFormatter.formatDate(it)) }
                    detail.taxablePayToDate?.let { add("Taxable Pay to Date" to formatPounds(it)) }
                    detail.totalTaxToDate?.let { add("Total Tax to Date" to formatPounds(it)) }
                    detail.offPayrollWorker?.let { add("Off-Payroll Worker" to if (it) "Yes" else "No") }
                    detail.disguisedRemuneration?.let { add("Disguised Remuneration" to if (it) "Yes" else "No") }
                }
                // Each employment gets its own table, in list order.
                InfoTable(rows)
                // Divider between employments, not after the last one
                if (idx < empDetails.lastIndex) {
                    // Drawn only while idx is below lastIndex. With three employments, dividers
                    // follow the first and second tables only, and a single employment gets none.
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
            }
        }
    }
}

/**
 * A card with a single row. The amount is always present, because the caller builds this card only
 * from a non-null total.
 */
@Composable
private fun partnerIncomeItem(amount: Double) {
    SectionCard {
        SectionHeader("Partner Income")
        InfoTable(listOf("Total Partner Income" to formatPounds(amount)))
    }
}

// Foreign income, other income and share schemes income sections of the tax calculation dialog.

@Composable
private fun ForeignIncomeContent(income: IndividualCalculation.Calculation.ForeignIncome, scope: ColumnScope) {
    // with(scope) makes the ColumnScope handed over by SectionCard the receiver, so scoped layout
    // calls inside resolve against the card's column.
    with(scope) {
        SectionHeader("Foreign Income")
        // Four optional headline amounts. The overseas gains row needs both overseasIncomeAndGains
        // and its gainAmount to be non-null.
        val fields = buildList {
            income.chargeableOverseasPensionsStateBenefitsRoyalties?.let {
                add("Chargeable Overseas Pensions / Benefits / Royalties" to formatPounds(it))
            }
            income.chargeableAllOtherIncomeReceivedWhilstAbroad?.let {
                add("Other Income Received Whilst Abroad" to formatPounds(it))
            }
            income.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatPounds(it)) }
            income.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatPounds(it)) }
        }
        InfoTable(fields)

        val details = income.overseasPensionsStateBenefitsRoyaltiesDetail
        // Shown only when the detail list has entries. Each row gives the country code and three
        // amounts, with an em dash for any null amount so that every row keeps four cells. For
        // example, a detail with only grossIncome gives the country, formatPounds of the gross,
        // then two dashes.
        if (!details.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("Overseas Pensions / Benefits / Royalties")
            TaxBandTable(
                headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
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

        // The same four-column layout for the other foreign income details. It is built
        // independently, so either table can appear without the other.
        val otherDetails = income.allOtherIncomeReceivedWhilstAbroadDetail
        if (!otherDetails.isNullOrEmpty()) {
            TaxCalcSubSectionHeader("All Other Income Received Whilst Abroad")
            TaxBandTable(
                headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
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

/**
 * SectionCard's content lambda has a ColumnScope receiver, and this passes it on to
 * ForeignIncomeContent.
 */
@Composable
private fun ForeignIncomeSection(income: IndividualCalculation.Calculation.ForeignIncome) {
    SectionCard { ForeignIncomeContent(income, this) }
}

/**
 * Same scope hand-over as the foreign income content. Post-cessation receipts need both
 * postCessationIncome and its total to be non-null.
 */
@Composable
private fun OtherIncomeContent(income: IndividualCalculation.Calculation.OtherIncome, scope: ColumnScope) {
    with(scope) {
        SectionHeader("Other Income")
        val fields = buildList {
            income.totalOtherIncome?.let { add("Total Other Income" to formatWholePounds(it)) }
            income.postCessationIncome?.totalPostCessationReceipts?.let {
                add("Total Post-Cessation Receipts" to formatWholePounds(it))
            }
        }
        InfoTable(fields)
    }
}

/**
 * Wraps OtherIncomeContent in a card and hands over the card's column scope.
 */
@Composable
private fun OtherIncomeSection(income: IndividualCalculation.Calculation.OtherIncome) {
    SectionCard { OtherIncomeContent(income, this) }
}

/**
 * A total income row, plus, when details exist, a table with one row per share scheme.
 */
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
            // type and taxableAmount are used directly, so every detail row has them. Only the
            // employer name falls back to an em dash.
            TaxBandTable(
                headers = listOf("Type", "Employer", "Taxable Amount"),
                rows = details.map { d ->
                    listOf(d.type, d.employerName ?: "\u2014", formatPounds(d.taxableAmount))
                }
            )
        }
    }
}

/**
 * The same card wrapper pattern as the other income sections.
 */
@Composable
private fun ShareSchemesIncomeSection(income: IndividualCalculation.Calculation.ShareSchemesIncome) {
    SectionCard { ShareSchemesIncomeContent(income, this) }
}

/**
 * A headline total, then one table per detail entry, with dividers between the tables.
 */
@Composable
private fun TransitionProfitSection(tp: IndividualCalculation.Calculation.TransitionProfit) {
    SectionCard {
        SectionHeader("Transition Profit")
        val rows = buildList {
            tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatWholePounds(it)) }
        }
        InfoTable(rows)

        // An empty detail list leaves the let block through return@let before the sub-heading, so
        // no bare Detail heading is drawn. A null list skips the block entirely.
        tp.transitionProfitDetail?.let { details ->
            if (details.isEmpty()) return@let
            TaxCalcSubSectionHeader("Detail")
            details.forEachIndexed { index, detail ->
                val detailRows = buildList {
                    detail.incomeSourceName?.let { add("Income Source" to it) }
                    // The transition profit amount is the one detail value used without a null
                    // check, so it always has a row. The other values appear only when present.
                    add("Transition Profit Amount" to formatPounds(detail.transitionProfitAmount))
                    detail.transitionProfitAccelerationAmount?.let {
                        add("Acceleration Amount" to formatPounds(it))
                    }
                    detail.totalTransitionProfit?.let {
                        // The totals and loss figures use whole pounds, while the two amounts
                        // above use formatPounds.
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
                    // A divider only between entries, while index is below lastIndex, so there is
                    // none after the last entry.
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

@Composable
private fun RoyaltyPaymentsSection(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    SectionCard {
        SectionHeader("Royalty Payments")
        val rows = buildList {
            rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatWholePounds(it)) }
            rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatWholePounds(it)) }
            // The rate is printed in its own string form with a percent sign appended and no
            // scaling. The same pattern is used for every rate row in this file.
            rp.rate?.let { add("Rate" to "$it%") }
        }
        InfoTable(rows)
    }
}

@Composable
private fun IncomeTaxSection(incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax) {
    SectionCard {
        SectionHeader("Income Tax")
        // The four totals are required values and always give rows. The optional charges and
        // reliefs follow in this fixed order, ending with the total income tax due when present.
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
    // Only the card wrapper lives here. The rows come from IncomeTaxComponentSection, which
    // receives the heading and the component.
    SectionCard {
        IncomeTaxComponentSection("Pay, Pensions & Profit", component)
    }
}

/**
 * Builds the capital gains tax section of the tax calculation dialog, with its sub-tables and tax bands.
 * Optional values are only listed when present.
 */
@Composable
internal fun CapitalGainsTaxSection(capitalGains: CapitalGainsTax, scope: ColumnScope) {
    // The scope passed by the caller becomes the receiver, so layout calls resolve against the
    // enclosing column rather than a card of its own.
    with(scope) {
        SectionHeader("Capital Gains Tax")
        // The four headline figures always appear. The seven after them appear only when non-null.
        val rows = buildList {
            add("Total Capital Gains Income" to formatPounds(capitalGains.totalCapitalGainsIncome))
            add("Annual Exemption Amount" to formatPounds(capitalGains.annualExemptionAmount))
            add("Total Taxable Gains" to formatPounds(capitalGains.totalTaxableGains))
            add("Capital Gains Tax Due" to formatPounds(capitalGains.capitalGainsTaxDue))
            capitalGains.capitalGainsTaxAmount?.let { add("Capital Gains Tax Amount" to formatPounds(it)) }
            capitalGains.adjustments?.let { add("Adjustments" to formatPounds(it)) }
            capitalGains.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatPounds(it)) }
            capitalGains.foreignTaxCreditRelief?.let { add("Foreign Tax Credit Relief" to formatPounds(it)) }
            capitalGains.capitalGainsTaxAfterFTCR?.let { add("Capital Gains Tax After FTCR" to formatPounds(it)) }
            capitalGains.taxOnGainsAlreadyPaid?.let { add("Tax on Gains Already Paid" to formatPounds(it)) }
            capitalGains.capitalGainsOverpaid?.let { add("Capital Gains Overpaid" to formatPounds(it)) }
        }
        InfoTable(rows)

        // Each of the three gain categories is optional and gets its own sub-heading and table.
        // This one shows a single rate row instead of a band table.
        capitalGains.businessAssetsDisposalsAndInvestorsRel?.let { section ->
            TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                section.rate?.let { add("Rate" to "$it%") }
                section.taxAmount?.let { add("Tax Amount" to formatPounds(it)) }
            })
        }

        // Residential property gains add a band table under their summary table when bands exist.
        capitalGains.residentialPropertyAndCarriedInterest?.let { section ->
            TaxCalcSubSectionHeader("Residential Property & Carried Interest")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                section.totalTaxAmount?.let { add("Total Tax Amount" to formatPounds(it)) }
            })
            val bands = section.cgtTaxBands?.takeIf { it.isNotEmpty() } // null if absent or empty
            if (bands != null) {
                // A 4 dp gap separates the summary table from the band table.
                Spacer(Modifier.height(4.dp))
                // One row per band: name, rate with a percent sign, income and tax amount. All
                // four are used without null checks.
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { band ->
                        listOf(
                            band.name,
                            "${band.rate}%",
                            formatPounds(band.income),
                            formatPounds(band.taxAmount)
                        )
                    }
                )
            }
        }

        // Other gains also list attributed and net gains before the exemption, followed by the
        // same optional band table.
        capitalGains.otherGains?.let { section ->
            TaxCalcSubSectionHeader("Other Gains")
            InfoTable(buildList {
                section.gainsIncome?.let { add("Gains Income" to formatPounds(it)) }
                section.lossesBroughtForward?.let { add("Losses Brought Forward" to formatPounds(it)) }
                section.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatPounds(it)) }
                section.gainsAfterLosses?.let { add("Gains After Losses" to formatPounds(it)) }
                section.attributedGains?.let { add("Attributed Gains" to formatPounds(it)) }
                section.netGains?.let { add("Net Gains" to formatPounds(it)) }
                section.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatPounds(it)) }
                section.taxableGains?.let { add("Taxable Gains" to formatPounds(it)) }
                section.totalTaxAmount?.let { add("Total Tax Amount" to formatPounds(it)) }
            })
            val bands = section.cgtTaxBands?.takeIf { it.isNotEmpty() } // null if absent or empty
            if (bands != null) {
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { band ->
                        listOf(
                            band.name,
                            "${band.rate}%",
                            formatPounds(band.income),
                            formatPounds(band.taxAmount)
                        )
                    }
                )
            }
        }
    }
}

// Composable sections of the tax calculation dialog: reliefs, marriage allowance transferred in,
// pension contribution reliefs, gift aid, high income child benefit charge and pension savings
// tax charges, each shown in a section card. Members used here that are declared elsewhere:
//   ColumnScope.ReliefsSection(Reliefs)
//   sectionCard(content)
//   SectionHeader(String)
//   InfoTable(List)
//   formatPounds(Double)
//   formatWholePounds(Int)
@Composable
private fun ReliefsSection(
    reliefs: IndividualCalculation.Calculation.Reliefs
) {
    // SectionCard supplies the column scope. The explicit this. receiver inside makes only the
    // extension overload applicable, so the call cannot resolve back to this private one-argument
    // function.
    SectionCard {
        // ReliefsSection(Reliefs) in TaxCalculationDialog.kt is a ColumnScope extension, so it can be
        // called here only because the content lambda's receiver supplies that scope.
        this.ReliefsSection(reliefs)
    }
}


@Composable
private fun MarriageAllowanceTransferredInSection(
    marriageAllowance: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    // Rows are collected in a mutable list. An allowance with neither an amount nor a rate gives
    // an empty table under the header.
    SectionCard {
        SectionHeader("Marriage Allowance Transferred In")
        val rows = mutableListOf<Pair<String, String>>()

        marriageAllowance.amount?.let { amount ->
            rows += "Amount" to formatPounds(amount)
        }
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
    // The two detail rows need pensionContributionDetail to exist as well as the value. Total,
    // regular and one-off contributions appear in that order.
    SectionCard {
        SectionHeader("Pension Contribution Reliefs")
        val rows = mutableListOf<Pair<String, String>>()

        pensionReliefs.totalPensionContributionReliefs?.let { total ->
            rows += "Total Pension Contribution Reliefs" to formatPounds(total)
        }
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
    // Gross payments use whole pounds, the tax figures use formatPounds, and the rate is shown
    // with a percent sign.
    SectionCard {
        SectionHeader("Gift Aid")
        val rows = mutableListOf<Pair<String, String>>()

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
    // Six optional rows. The threshold uses whole pounds, and both the taper and the rate are
    // printed as stored, with a percent sign.
    SectionCard {
        SectionHeader("High Income Child Benefit Charge")
        val rows = mutableListOf<Pair<String, String>>()

        chargeILP.adjustedNetIncome?.let { income ->
            rows += "Adjusted Net Income" to formatPounds(income)
        }
        chargeILP.amountOfChildBenefitReceived?.let { amount ->
            rows += "Child Benefit Received" to formatPounds(amount)
        }
        chargeILP.incomeThreshold?.let { threshold ->
            rows += "Income Threshold" to formatWholePounds(threshold)
        }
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
    // Total charges, tax already paid and charges due, each shown only when present.
    SectionCard {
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

/**
 * A single optional row, so an object that is present but has no total gives a card with only a
 * header.
 */
@Composable
private fun SeafarersDeductionsContent(seafarers: IndividualCalculation.Calculation.SeafarersDeductions) {
    SectionCard {
        SectionHeader("Seafarers Deductions")
        InfoTable(buildList {
            seafarers.totalSeafarersDeduction?.let { add("Total Seafarers Deduction" to formatPounds(it)) }
        })
    }
}

/**
 * Only the personal allowance is shown, in whole pounds.
 */
@Composable
private fun AllowancesAndDeductionsContent(allowances: IndividualCalculation.Calculation.AllowancesAndDeductions) {
    SectionCard {
        SectionHeader("Allowances & Deductions")
        InfoTable(buildList {
            allowances.personalAllowance?.let { add("Personal Allowance" to formatWholePounds(it)) }
        })
    }
}

/**
 * A single optional row holding the total employment expenses.
 */
@Composable
private fun EmploymentExpensesContent(expenses: IndividualCalculation.Calculation.EmploymentExpenses) {
    SectionCard {
        SectionHeader("Employment Expenses")
        InfoTable(buildList {
            expenses.totalEmploymentExpenses?.let { add("Total Employment Expenses" to formatPounds(it)) }
        })
    }
}

// -- Foreign Tax for FTCR --

// The card's content is built by foreignTaxForFtcrSection.
@Composable
private fun ForeignTaxForFtcrCard(amount: Double) {
    // Passes the card's column scope on. foreignTaxForFtcrSection draws the header and the single
    // amount row.
    SectionCard {
        foreignTaxForFtcrSection(amount, this)
    }
}

/**
 * A header plus one row holding the formatted amount.
 */
@Composable
private fun foreignTaxForFtcrSection(amount: Double, scope: ColumnScope) {
    SectionHeader("Foreign Tax for FTCR Not Claimed")
    InfoTable(listOf("Foreign Tax on Foreign Employment" to formatPounds(amount)))
}

// -- Notional Tax --

@Composable
private fun NotionalTaxCard(chargeableGains: Double) {
    // One row. The amount is always present because the caller adds this card only when
    // chargeableGains is non-null.
    SectionCard {
        SectionHeader("Notional Tax")
        InfoTable(
            listOf("Chargeable Gains" to formatPounds(chargeableGains))
        )
    }
}

// -- Tax Deducted at Source --

@Composable
private fun TaxDeductedAtSourceCard(tds: IndividualCalculation.Calculation.TaxDeductedAtSource) {
    // Up to twelve rows, one for each source of deducted tax that is non-null, in this fixed
    // order.
    SectionCard {
        SectionHeader("Tax Deducted at Source")
        InfoTable(
            buildList {
                tds.bbsi?.let { add("Bank & Building Society Interest" to formatPounds(it)) }
                tds.ukLandAndProperty?.let { add("UK Land & Property" to formatPounds(it)) }
                tds.cis?.let { add("CIS" to formatPounds(it)) }
                tds.securities?.let { add("Securities" to formatPounds(it)) }
                tds.voidedIsa?.let { add("Voided ISA" to formatPounds(it)) }
                tds.payeEmployments?.let { add("PAYE Employments" to formatPounds(it)) }
                tds.occupationalPensions?.let { add("Occupational Pensions" to formatPounds(it)) }
                tds.stateBenefits?.let { add("State Benefits" to formatPounds(it)) }
                tds.specialWithholdingTaxOrUkTaxPaid?.let {
                    add("Special Withholding Tax / UK Tax Paid" to formatPounds(it))
                }
                tds.inYearAdjustmentCodedInLaterTaxYear?.let {
                    add("In-Year Adjustment Coded in Later Tax Year" to formatPounds(it))
                }
                tds.taxTakenOffTradingIncome?.let {
                    add("Tax Taken Off Trading Income" to formatPounds(it))
                }
                tds.taxTakenOffPartnerIncome?.let {
                    add("Tax Taken Off Partner Income" to formatPounds(it))
                }
            }
        )
    }
}

// -- Coded Out Underpayments --

@Composable
private fun CodedOutUnderpaymentsCard(cou: IndividualCalculation.Calculation.CodedOutUnderpayments) {
    // Up to four totals: PAYE first, then the three self assessment figures, each shown only when
    // present.
    SectionCard {
        SectionHeader("Coded Out Underpayments")
        InfoTable(
            buildList {
                cou.totalPayeUnderpayments?.let {
                    add("Total PAYE Underpayments" to formatPounds(it))
                }
                cou.totalSelfAssessmentUnderpayments?.let {
                    add("Total SA Underpayments" to formatPounds(it))
                }
                cou.totalCollectedSelfAssessmentUnderpayments?.let {
                    add("Total Collected SA Underpayments" to formatPounds(it))
                }
                cou.totalUncollectedSelfAssessmentUnderpayments?.let {
                    add("Total Uncollected SA Underpayments" to formatPounds(it))
                }
            }
        )
    }
}

// -- Student Loans --

@Composable
private fun ColumnScope.StudentLoansSection(studentLoans: List<IndividualCalculation.Calculation.StudentLoan>) {
    // As a ColumnScope extension, this draws straight into the caller's column and has no card of
    // its own. The private one-argument overload supplies the card.
    SectionHeader("Student Loans")
    // Each loan gets a sub-heading with its plan type, then a table of its non-null values.
    studentLoans.forEachIndexed { index, loan ->
        TaxCalcSubSectionHeader("Plan ${loan.planType}")
        InfoTable(
            buildList {
                loan.studentLoanTotalIncomeAmount?.let {
                    add("Total Income Amount" to formatPounds(it))
                }
                loan.studentLoanChargeableIncomeAmount?.let {
                    add("Chargeable Income Amount" to formatPounds(it))
                }
                loan.studentLoanRepaymentAmount?.let {
                    add("Repayment Amount" to formatPounds(it))
                }
                loan.studentLoanDeductionsFromEmployment?.let {
                    add("Deductions from Employment" to formatPounds(it))
                }
                loan.studentLoanRepaymentAmountNetOfDeductions?.let {
                    add("Repayment Net of Deductions" to formatPounds(it))
                }
                loan.studentLoanApportionedIncomeThreshold?.let {
                    // The apportioned threshold uses whole pounds, unlike the other amounts in
                    // this table.
                    add("Apportioned Income Threshold" to formatWholePounds(it))
                }
                loan.studentLoanRate?.let {
                    add("Rate" to "$it%")
                }
                loan.payeIncomeForStudentLoan?.let {
                    add("PAYE Income for Student Loan" to formatPounds(it))
                }
                loan.nonPayeIncomeForStudentLoan?.let {
                    add("Non-PAYE Income for Student Loan" to formatPounds(it))
                }
            }
        )
        // With two loans, index 0 is below lastIndex 1 and gets a divider, while index 1 does not.
        // There is never a trailing divider.
        val isNotEndOfSection = index < studentLoans.lastIndex
        if (isNotEndOfSection) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

// This file holds part of the tax calculation dialog's top-level functions. This part renders the
// student loans, income-source and profit-and-loss sections of the calculation, each as a section
// card wrapping a content block.
//
// Members declared elsewhere that this code uses:
//   fun SectionCard(title (optional, defaults to none), content: @Composable ColumnScope.() -> Unit)
//   fun ColumnScope.StudentLoansSection(studentLoans: List<StudentLoan>)
//   fun formatPounds(value: Double): String
//   fun formatWholePounds(value: Int): String
//   fun SectionHeader(title: String)
//   fun InfoTable(rows: List<Pair<String, String>>)
//   object DateFormatter { fun formatPeriod(start: String?, end: String?): String; fun formatDate(date: String): String }
@Composable
private fun StudentLoansSection(list: List<IndividualCalculation.Calculation.StudentLoan>) {
    // The ColumnScope form lays out the loans inside the card's column.
    SectionCard { this.StudentLoansSection(list) }
}

@Composable
private fun BusinessIncomeSourceSection(
    source: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    // The header uses the name unless it is null or blank. ifBlank turns a blank name into null,
    // and the Elvis operator then falls back to the type. The number is index plus one, so a
    // source at index 2 with a blank name shows its type followed by [3].
    val header = "Business Income Sources — ${source.incomeSourceName?.ifBlank { null } ?: source.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        // Type, source, accounting period and latest period end are always shown. Name,
        // commencement date and cessation date appear only when present.
        add("Type" to source.incomeSourceType)
        // This row checks only for null, so a blank name still gets a Name row even though the
        // header falls back to the type.
        source.incomeSourceName?.let { add("Name" to it) }
        add("Source" to source.source)
        // Start and end dates go to DateFormatter.formatPeriod together and produce one value.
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
    // The header and rows are built before the card, which only lays them out.
    SectionCard { SectionHeader(header); InfoTable(rows) }
}

@Composable
private fun NonBusinessIncomeSourceSection(
    source: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    // The same header rule as for business sources: a null or blank name falls back to the type,
    // and the number is index plus one.
    val header = "Non-Business Income Sources — ${source.incomeSourceName?.ifBlank { null } ?: source.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        add("Type" to source.incomeSourceType)
        source.incomeSourceName?.let { add("Name" to it) }
        add("Source" to source.source)
        // The start date is used without a null check and always has a row. The end date appears
        // only when set.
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
    // The header takes the name or the type, as in the income source cards.
    val header = "Business Profit & Loss — ${loss.incomeSourceName?.ifBlank { null } ?: loss.incomeSourceType} [${index + 1}]"
    val rows = buildList {
        add("Type" to loss.incomeSourceType)
        loss.totalIncome?.let { add("Total Income" to formatPounds(it)) }
        loss.totalExpenses?.let { add("Total Expenses" to formatPounds(it)) }
        loss.netProfit?.let { add("Net Profit" to formatPounds(it)) }
        loss.netLoss?.let { add("Net Loss" to formatPounds(it)) }
        loss.adjustedProfit?.let { add("Adjusted Profit" to formatPounds(it)) }
        loss.adjustedLoss?.let { add("Adjusted Loss" to formatPounds(it)) }
        // Taxable profit and the income tax loss figures use whole pounds. Income, expenses and
        // profit or loss amounts use formatPounds.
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
    // The header uses the country code, so two properties in the same country differ only by their
    // number: index 0 and 1 show [1] and [2].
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
        // Unlike the business profit and loss card, taxable profit here goes through formatPounds.
        income.taxableProfit?.let { add("Taxable Profit" to formatPounds(it)) }
        income.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatPounds(it)) }
    }
    SectionCard { SectionHeader(header); InfoTable(rows) }
}

@Composable
private fun EndOfYearEstimateSection(
    endOfYearEstimate: IndividualCalculation.Calculation.EndOfYearEstimate,
) {
    // Every figure is optional. Income, allowances and taxable income use whole pounds, and the
    // tax and NIC figures use formatPounds. The table ends with the combined income tax, NIC and
    // capital gains amount.
    SectionCard {
        SectionHeader("End of Year Estimate")
        InfoTable(
            buildList {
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
        // A non-empty list of income sources adds a three-column table. A missing name shows an em
        // dash, and taxable income uses whole pounds.
        endOfYearEstimate.incomeSource?.takeIf { it.isNotEmpty() }?.let { sources ->
            TaxCalcSubSectionHeader("Income Sources")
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
    // The ID and timestamp come first, with the timestamp formatted by
    // DateFormatter.formatDateTime. Then come the totals due, then the figures due for this
    // period.
    SectionCard {
        SectionHeader("Previous Calculation")
        InfoTable(
            buildList {
                prev.calculationId?.let { add("Calculation ID" to it) }
                prev.calculationTimestamp?.let { add("Calculated" to DateFormatter.formatDateTime(it)) }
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
    // The caller passes only a non-empty list, so the table always has at least one row. Received
    // times go through formatDateTime, applied becomes Yes or No, and a missing BSAS ID shows an
    // em dash.
    SectionCard {
        SectionHeader("Annual Adjustments")
        TaxBandTable(
            headers = listOf("Type", "Received", "Applied", "BSAS ID"),
            rows = adjustments.map { adj ->
                listOf(
                    adj.incomeSourceType,
                    DateFormatter.formatDateTime(adj.receivedDateTime),
                    if (adj.applied) "Yes" else "No",
                    adj.bsasId ?: "—",
                )
            },
        )
    }
}
