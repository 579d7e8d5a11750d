/*
 * Keeps each final-return section's comparison of the workbook's figures with HMRC's copy as a
 * state flow keyed by ReturnQuestion, plus a per-section ReturnState map in finalReturnStateFlow.
 * loadFinalReturn resets that map to all-null, then builds and publishes the sections one after
 * another. publishSection is the one place that writes both a section's flow and its snapshot.
 * watchFinalReturn reruns the load on each sourceFlow emission; collectLatest cancels a load still
 * running. Single-document sections are saved through saveSection and sendAndRefresh, multi-item
 * sections (CIS, state benefits, employments, UK savings accounts) through submitItems, and the
 * marriage allowance claim is sent directly and its answer published.
 */
package unnamed

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.pcmtd.data.FinalReturnConfig
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcmtd.data.source.DataStruct

// The final return's sections in the model: each tab reads its comparison and Update HMRC
// sends the file's figures (or deletes HMRC's copy when the file has none).

@Suppress("UNCHECKED_CAST")
private fun <T> AppModel.section(question: ReturnQuestion): StateFlow<T?> =
    finalReturnSections.getOrPut(question) { MutableStateFlow(null) } as StateFlow<T?>

/**
 * Read-only view of the per-section states that loadFinalReturn resets and publishSection updates
 * one entry at a time.
 */
fun AppModel.finalReturnState(): StateFlow<FinalReturnState> = finalReturnStateFlow

/**
 * Each accessor returns its question's flow, creating a null-valued one on first use, so a tab can
 * collect before anything is published; the type is an unchecked cast, so it must match the class
 * loadFinalReturn publishes under that question.
 */
fun AppModel.disclosures(): StateFlow<DisclosuresResult?> = section(ReturnQuestion.DISCLOSURES)
fun AppModel.partnershipIncome(): StateFlow<PartnershipIncomeComparison?> = section(ReturnQuestion.PARTNERSHIP_INCOME)
fun AppModel.cisDeductions(): StateFlow<CisDeductionsComparison?> = section(ReturnQuestion.CIS)
fun AppModel.employmentExpenses(): StateFlow<EmploymentExpensesResult?> = section(ReturnQuestion.EMPLOYMENT_EXPENSES)
fun AppModel.otherCapitalGains(): StateFlow<OtherCapitalGainsResult?> = section(ReturnQuestion.OTHER_CAPITAL_GAINS)
fun AppModel.residentialPropertyGains(): StateFlow<ResidentialDisposalsResult?> = section(ReturnQuestion.RESIDENTIAL_PROPERTY_GAINS)
fun AppModel.winterFuelPayment(): StateFlow<WinterFuelResults?> = section(ReturnQuestion.WINTER_FUEL_PAYMENT)
fun AppModel.highIncomeChildBenefit(): StateFlow<HighIncomeChildBenefitResult?> = section(ReturnQuestion.HIGH_INCOME_CHILD_BENEFIT)
fun AppModel.marriageAllowance(): StateFlow<MarriageAllowanceResult?> = section(ReturnQuestion.MARRIAGE_ALLOWANCE)
fun AppModel.otherExpenses(): StateFlow<OtherExpensesComparison?> = section(ReturnQuestion.OTHER_EXPENSES)
fun AppModel.ukDividends(): StateFlow<UkDividendsComparison?> = section(ReturnQuestion.UK_DIVIDENDS)
fun AppModel.charitableGiving(): StateFlow<CharitableGivingComparison?> = section(ReturnQuestion.CHARITABLE_GIVING)
fun AppModel.foreignDividends(): StateFlow<ForeignDividendsResult?> = section(ReturnQuestion.FOREIGN_DIVIDENDS)
/**
 * State benefits are kept under the STATE_PENSION question, which is where loadFinalReturn
 * publishes them.
 */
fun AppModel.stateBenefits(): StateFlow<StateBenefitsDataModel?> = section(ReturnQuestion.STATE_PENSION)
fun AppModel.savingsIncome(): StateFlow<OtherSavingsDiff?> = section(ReturnQuestion.SAVINGS_INCOME)
/**
 * The savings accounts comparison has its own flow rather than a section entry; loadFinalReturn
 * sets it just before publishing SAVINGS_INCOME.
 */
fun AppModel.savingsAccounts(): StateFlow<UkSavingsComparison?> = savingsAccountsState
fun AppModel.otherIncome(): StateFlow<OtherIncomeComparison?> = section(ReturnQuestion.OTHER_INCOME)
/**
 * Other deductions are kept under SEAFARERS_DEDUCTION, matching the publish in loadFinalReturn.
 */
fun AppModel.otherDeductions(): StateFlow<OtherDeductionsComparison?> = section(ReturnQuestion.SEAFARERS_DEDUCTION)
/**
 * Employments are kept under PAYE_EMPLOYMENT, the last question loadFinalReturn publishes.
 */
fun AppModel.employments(): StateFlow<EmploymentsDataModel?> = section(ReturnQuestion.PAYE_EMPLOYMENT)
fun AppModel.foreignPensions(): StateFlow<ForeignPensionDataModel?> = section(ReturnQuestion.FOREIGN_PENSIONS)
fun AppModel.foreignIncome(): StateFlow<ForeignIncomeDataModel?> = section(ReturnQuestion.FOREIGN_INCOME)
fun AppModel.insurancePolicies(): StateFlow<InsurancePoliciesResult?> = section(ReturnQuestion.INSURANCE_POLICIES)
fun AppModel.foreignReliefs(): StateFlow<ForeignReliefsResult?> = section(ReturnQuestion.FOREIGN_RELIEFS)
fun AppModel.pensionCharges(): StateFlow<PensionChargesResult?> = section(ReturnQuestion.PENSION_CHARGES)
fun AppModel.pensionReliefs(): StateFlow<PensionReliefsResult?> = section(ReturnQuestion.PENSION_RELIEFS)
fun AppModel.investmentReliefs(): StateFlow<InvestmentReliefsResult?> = section(ReturnQuestion.INVESTMENT_RELIEFS)
fun AppModel.otherReliefs(): StateFlow<OtherReliefsResult?> = section(ReturnQuestion.OTHER_RELIEFS)

/** Update HMRC for one section: sends [data] (or deletes HMRC's copy), reports progress, then re-reads HMRC. */
private fun AppModel.saveSection(nino: String, taxYear: String, section: ReturnSection, data: DataStruct?) =
    sendAndRefresh({ taxApiClient.saveReturnSection(nino, taxYear, section, data) }, { "Updated HMRC $section for $taxYear: $it" }) {
        "Failed updating HMRC $section for $taxYear: ${it.message}"
    }

/**
 * The save functions pass the model's section data, or null when it has none, which saveSection
 * sends as a delete of HMRC's copy.
 */
fun AppModel.saveDisclosures(nino: String, taxYear: String, model: DisclosuresResult) =
    saveSection(nino, taxYear, ReturnSection.DISCLOSURES, model.getDataDisclosures()?.dataStruct)
/**
 * With a nullable model, a null model sends nothing and the call yields null; a model without data
 * still reaches saveSection with null.
 */
fun AppModel.saveOtherDeductions(nino: String, taxYear: String, model: OtherDeductionsComparison?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.OTHER_DEDUCTIONS, it.dataOtherDeductions?.dataStruct) }
fun AppModel.saveHighIncomeChildBenefit(nino: String, taxYear: String, model: HighIncomeChildBenefitResult) =
    saveSection(nino, taxYear, ReturnSection.HIGH_INCOME_CHILD_BENEFIT, model.dataHighIncomeChildBenefit?.data)
fun AppModel.savePensionReliefs(nino: String, taxYear: String, model: PensionReliefsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.PENSION_RELIEFS, it.dataSection?.dataStruct) }
fun AppModel.savePensionCharges(nino: String, taxYear: String, model: PensionChargesResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.PENSION_CHARGES, it.dataSection?.dataStruct) }
fun AppModel.saveForeignReliefs(nino: String, taxYear: String, model: ForeignReliefsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.FOREIGN_RELIEFS, it.dataForeignReliefs?.data) }
fun AppModel.saveOtherExpenses(nino: String, taxYear: String, model: OtherExpensesComparison) =
    saveSection(nino, taxYear, ReturnSection.OTHER_EXPENSES, model.getData()?.dataStruct)
fun AppModel.saveUkDividends(nino: String, taxYear: String, model: UkDividendsComparison?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.UK_DIVIDENDS, it.dataDividends.getOrNull()?.data) }

/** The provisional-figures tick and the yes/no answers, kept per tax year in the account's settings. */
fun AppModel.saveFinalReturnConfig(config: FinalReturnConfig) = settingsRepository.updateFinalReturnConfig(config)

/** "Trigger Final Tax Calculation": [type] is intent-to-finalise, or intent-to-amend for provisional figures. */
fun AppModel.triggerFinalCalculation(nino: String, taxYear: String, type: String) =
    // The Income Tax tab lists it once read again.
    sendAndRefresh({ taxApiClient.triggerCalculation(nino, taxYear, type) }, { "Triggered $type calculation $it" }) {
        "Failed triggering $type calculation: ${it.message}"
    }

/** HMRC's copy of [section] as the section's class, null when HMRC holds none. */
private suspend fun <T> AppModel.hmrcSection(nino: String, taxYear: String, section: ReturnSection, wrap: (DataStruct) -> T): Result<T?> =
    taxApiClient.getReturnSection(nino, taxYear, section).map { it?.let(wrap) }

/** HMRC's UK savings accounts, each with its annual summary of [taxYear]. */
private suspend fun AppModel.hmrcSavingsAccounts(nino: String, taxYear: String): UKSavingsAccounts =
    UKSavingsAccounts(taxApiClient.listUkSavingsAccounts(nino).getOrThrow().map { account ->
        val summary = taxApiClient.getUkSavingsAnnualSummary(nino, taxYear, account.savingsAccountId).getOrNull()
        // A failed list of accounts throws to the caller, but a failed summary read for one
        // account does not: a missing summary, a missing field, or text that isn't a number gives
        // 0.0 interest.
        fun interest(name: String) = summary?.get(name)?.toString()?.toDoubleOrNull() ?: 0.0
        UKSavingsAccount(account.savingsAccountId, account.accountName.orEmpty(), interest("taxedUkInterest"), interest("untaxedUkInterest"))
    })

/** [comparison] as [question]'s section, and its state among the sections' states. */
private fun AppModel.publishSection(question: ReturnQuestion, comparison: Any?, flags: StatusFlags? = comparison as? StatusFlags) {
    // Creates the flow if no accessor has asked for it yet, so a later accessor call still sees
    // this value.
    finalReturnSections.getOrPut(question) { MutableStateFlow(null) }.value = comparison
    // Without flags (a null comparison or one that isn't StatusFlags) the snapshot is incomplete,
    // invalid and matched, so it never counts as a mismatch.
    val snapshot = ReturnState(flags?.isComplete == true, flags?.isValid == true, flags?.isMatched ?: true)
    // Adds or replaces only this question's entry; the other sections keep their snapshots.
    finalReturnStateFlow.value = finalReturnStateFlow.value.let { it.copy(sections = it.sections + (question to snapshot)) }
}

/** Builds each section's comparison of the workbook's figures ([repository]) with HMRC's copy, and the sections' states. */
suspend fun AppModel.loadFinalReturn(repository: DataRepository, nino: String, taxYear: String) {
    // Gives success(null) when HMRC holds no copy and a failure when the read fails, so the
    // comparison can tell the two apart.
    suspend fun <T> hmrc(section: ReturnSection, wrap: (DataStruct) -> T) = hmrcSection(nino, taxYear, section, wrap)
    // For comparisons that need a value: a missing HMRC copy becomes the section's empty object,
    // e.g. no partnership income gives PartnershipIncome(), while a failed read stays a failure.
    suspend fun <T : Any> hmrcOrEmpty(section: ReturnSection, wrap: (DataStruct) -> T, empty: () -> T) =
        hmrcSection(nino, taxYear, section, wrap).map { it ?: empty() }
    // A read cut short by a newer load (the files read again) is not published as a failure.
    suspend fun publish(question: ReturnQuestion, comparison: Any?, flags: StatusFlags? = comparison as? StatusFlags) {
        // Throws CancellationException once collectLatest has cancelled this load, so a stale
        // comparison is never written over a newer load's.
        currentCoroutineContext().ensureActive()
        publishSection(question, comparison, flags)
    }
    // Every question starts as null, so each tab reads as not loaded until its own publish below.
    finalReturnStateFlow.value = FinalReturnState(ReturnQuestion.entries.associateWith { null })
    // Each section waits for its HMRC read before publishing, so later tabs fill in only after the
    // earlier reads return.
    publish(ReturnQuestion.DISCLOSURES, DisclosuresResult(DisclosuresResultMapper(repository)!!, hmrc(ReturnSection.DISCLOSURES, ::Disclosures)))
    publish(ReturnQuestion.PARTNERSHIP_INCOME, PartnershipIncomeComparison(PartnershipIncomeMapper()(repository)!!,
        hmrcOrEmpty(ReturnSection.PARTNERSHIP_INCOME, ::PartnershipIncome) { PartnershipIncome() }))
    publish(ReturnQuestion.EMPLOYMENT_EXPENSES, EmploymentExpensesResult(EmploymentExpensesResultMapper(repository)!!,
        hmrc(ReturnSection.EMPLOYMENT_EXPENSES, ::EmploymentExpensesData)))
    publish(ReturnQuestion.OTHER_CAPITAL_GAINS, OtherCapitalGainsResult(OtherCapitalGainsResult.fromStore(repository),
        hmrcOrEmpty(ReturnSection.OTHER_CAPITAL_GAINS, ::OtherCapitalGainsData) { OtherCapitalGainsData() }))
    // Residential gains hold two parts, non-PPD disposals and the PPD override, each with its own
    // mapper and HMRC read; saveResidentialPropertyGains sends the same two parts.
    publish(ReturnQuestion.RESIDENTIAL_PROPERTY_GAINS, ResidentialDisposalsResult(
        NonPpdDisposalsMapper()(repository)!!, hmrcOrEmpty(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD, ::NonPpdResponseSection) { NonPpdResponseSection() },
        OverridePpdDisposalsMapper()(repository)!!, hmrcOrEmpty(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD, ::PropertyDisposals) { PropertyDisposals() }))
    // Winter fuel uses hmrc, not hmrcOrEmpty, so the comparison gets a null HMRC copy when HMRC
    // holds none.
    publish(ReturnQuestion.WINTER_FUEL_PAYMENT, WinterFuelResults(WinterFuelMapper()(repository)!!, hmrc(ReturnSection.WINTER_FUEL_PAYMENT, ::WinterFuelCharges)))
    publish(ReturnQuestion.HIGH_INCOME_CHILD_BENEFIT, HighIncomeChildBenefitResult(HighIncomeChildBenefitFetch()(repository)!!,
        hmrc(ReturnSection.HIGH_INCOME_CHILD_BENEFIT, ::HighIncomeChildBenefit)))
    // HMRC has no read of a claim: its answer to Submit Claim tells whether one is active.
    publish(ReturnQuestion.MARRIAGE_ALLOWANCE, MarriageAllowanceResult(MarriageAllowanceFetch()(repository)!!, null))
    publish(ReturnQuestion.OTHER_EXPENSES, OtherExpensesComparison(OtherExpensesMapper()(repository)!!, hmrc(ReturnSection.OTHER_EXPENSES, ::OtherExpensesClaims)))
    publish(ReturnQuestion.UK_DIVIDENDS, UkDividendsComparison(UkDividendsMapper()(repository)!!,
        hmrcOrEmpty(ReturnSection.UK_DIVIDENDS, ::UkDividendsIncome) { UkDividendsIncome() }))
    publish(ReturnQuestion.CHARITABLE_GIVING, CharitableGivingComparison(CharitableGivingResultMapper(repository)!!,
        hmrcOrEmpty(ReturnSection.CHARITABLE_GIVING, ::CharitableGivingData) { CharitableGivingData() }))
    publish(ReturnQuestion.FOREIGN_DIVIDENDS, ForeignDividendsResult(ForeignDividendsFetch()(repository)!!,
        hmrc(ReturnSection.FOREIGN_DIVIDENDS, ::ForeignDividendsIncome)))
    // Each mapped row is cast to OtherSavings; the comparison is built here but published only
    // after the accounts, because its state combines both.
    val otherSavings = OtherSavingsDiff(OtherSavingsMapper()(repository)!!.map { it as OtherSavings }, hmrcOrEmpty(ReturnSection.SAVINGS_INCOME, ::OtherSavings) { OtherSavings() })
    // A failed read of HMRC's account list shows as the accounts' error, so no account is offered to add.
    val accounts = runCatching { hmrcSavingsAccounts(nino, taxYear) }.fold(
        { UkSavingsComparison(UkSavingsAccountsFetch().invokeWith(repository)!!, it) },
        { UkSavingsComparison(Result.failure(it), UKSavingsAccounts(emptyList())) })
    // Checked again because savingsAccountsState is written directly, not through publish.
    currentCoroutineContext().ensureActive()
    savingsAccountsState.value = accounts
    // The SAVINGS_INCOME state merges both comparisons: complete or valid if either one is,
    // matched only if both are; e.g. other savings matching while one account differs gives
    // isMatched false.
    publish(ReturnQuestion.SAVINGS_INCOME, otherSavings, object : StatusFlags {
        override val isComplete = otherSavings.isComplete || accounts.isComplete
        override val isValid = otherSavings.isValid || accounts.isValid
        override val isMatched = otherSavings.isMatched && accounts.isMatched
    })
    publish(ReturnQuestion.OTHER_INCOME, OtherIncomeComparison(OtherIncomeMapper()(repository)!!, hmrc(ReturnSection.OTHER_INCOME, ::OtherIncome)))
    publish(ReturnQuestion.SEAFARERS_DEDUCTION, OtherDeductionsComparison(OtherDeductionsMapper()(repository)!!,
        hmrc(ReturnSection.OTHER_DEDUCTIONS, ::OtherDeductions)))
    publish(ReturnQuestion.FOREIGN_PENSIONS, ForeignPensionDataModel(ForeignPensionsFetch()(repository)!!,
        hmrcOrEmpty(ReturnSection.FOREIGN_PENSION_INCOME, ::ForeignPensionIncome) { ForeignPensionIncome() }))
    publish(ReturnQuestion.FOREIGN_INCOME, ForeignIncomeDataModel(ForeignIncomeFetch()(repository)!!,
        hmrcOrEmpty(ReturnSection.FOREIGN_INCOME, ::ForeignIncome) { ForeignIncome() }))
    publish(ReturnQuestion.INSURANCE_POLICIES, InsurancePoliciesResult(InsurancePoliciesFetch()(repository)!!,
        hmrcOrEmpty(ReturnSection.INSURANCE_POLICIES_INCOME, ::InsurancePoliciesIncome) { InsurancePoliciesIncome() }))
    publish(ReturnQuestion.FOREIGN_RELIEFS, ForeignReliefsResult(ForeignReliefsFetch()(repository)!!,
        hmrcOrEmpty(ReturnSection.FOREIGN_RELIEFS, ::ForeignReliefs) { ForeignReliefs() }))
    publish(ReturnQuestion.PENSION_CHARGES, PensionChargesResult(PensionChargesMapper()(repository)!!,
        hmrcOrEmpty(ReturnSection.PENSION_CHARGES, ::PensionCharges) { PensionCharges() }))
    publish(ReturnQuestion.PENSION_RELIEFS, PensionReliefsResult(PensionReliefsMapper()(repository)!!,
        hmrcOrEmpty(ReturnSection.PENSION_RELIEFS, ::PensionReliefsSection) { PensionReliefsSection() }))
    publish(ReturnQuestion.INVESTMENT_RELIEFS, InvestmentReliefsResult(InvestmentReliefsFetch()(repository)!!,
        hmrcOrEmpty(ReturnSection.INVESTMENT_RELIEFS, ::InvestmentReliefs) { InvestmentReliefs() }))
    publish(ReturnQuestion.OTHER_RELIEFS, OtherReliefsResult(OtherReliefsMapper()(repository)!!,
        hmrcOrEmpty(ReturnSection.OTHER_RELIEFS, ::OtherReliefs) { OtherReliefs() }))
    // CIS, state benefits and employments hand the client's Result straight to their builders,
    // with no hmrc wrapper and no empty default.
    publish(ReturnQuestion.CIS, CisDeductionsComparison(CisDeductionsResultMapper(repository)!!, taxApiClient.getCisDeductions(nino, taxYear)))
    publish(ReturnQuestion.STATE_PENSION, BenefitsCombiner().combine(StateBenefitsMapper()(repository),
        taxApiClient.listStateBenefits(nino, taxYear)))
    // Published last, so the employments tab stays null until every earlier read has returned.
    publish(ReturnQuestion.PAYE_EMPLOYMENT, EmploymentsResultCombiner()(EmploymentIncomeFetch()(repository),
        taxApiClient.getEmploymentDetails(nino, taxYear)))
}

/** While the final return dialog is open: the sections from the data files and HMRC, again each time the files are read again. */
suspend fun AppModel.watchFinalReturn(nino: String, taxYear: String) =
    sourceFlow().collectLatest { loadFinalReturn(it, nino, taxYear) }

fun AppModel.savePartnershipIncome(nino: String, taxYear: String, model: PartnershipIncomeComparison?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.PARTNERSHIP_INCOME, it.dataIncome?.dataStruct) }
fun AppModel.saveEmploymentExpenses(nino: String, taxYear: String, model: EmploymentExpensesResult) =
    saveSection(nino, taxYear, ReturnSection.EMPLOYMENT_EXPENSES, model.getEmploymentExpenses()?.dataStruct)
fun AppModel.saveOtherCapitalGains(nino: String, taxYear: String, model: OtherCapitalGainsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.OTHER_CAPITAL_GAINS, it.otherCapitalGains?.data) }
fun AppModel.saveWinterFuelPayment(nino: String, taxYear: String, model: WinterFuelResults) =
    saveSection(nino, taxYear, ReturnSection.WINTER_FUEL_PAYMENT, model.getDataSubmission()?.getStruct())
fun AppModel.saveCharitableGiving(nino: String, taxYear: String, model: CharitableGivingComparison?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.CHARITABLE_GIVING, it.getDataResult()?.dataStruct) }
fun AppModel.saveForeignDividends(nino: String, taxYear: String, model: ForeignDividendsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.FOREIGN_DIVIDENDS, it.getDataDividends().getOrNull()?.dataStruct) }
fun AppModel.saveOtherIncome(nino: String, taxYear: String, model: OtherIncomeComparison?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.OTHER_INCOME, it.dataIncome?.dataStruct) }
fun AppModel.saveForeignPensions(nino: String, taxYear: String, model: ForeignPensionDataModel?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.FOREIGN_PENSION_INCOME, it.dataPensions.getOrNull()?.data) }
fun AppModel.saveForeignIncome(nino: String, taxYear: String, model: ForeignIncomeDataModel?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.FOREIGN_INCOME, it.dataIncomes.getOrNull()?.dataStruct) }
fun AppModel.saveInsurancePolicies(nino: String, taxYear: String, model: InsurancePoliciesResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.INSURANCE_POLICIES_INCOME, it.data?.dataStruct) }
fun AppModel.saveInvestmentReliefs(nino: String, taxYear: String, model: InvestmentReliefsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.INVESTMENT_RELIEFS, it.data?.dataStruct) }
fun AppModel.saveOtherReliefs(nino: String, taxYear: String, model: OtherReliefsResult?) =
    model?.let { saveSection(nino, taxYear, ReturnSection.OTHER_RELIEFS, it.otherReliefs?.data) }

/** Both residential property parts: the non-PPD disposals and the PPD override, each sent or deleted. */
fun AppModel.saveResidentialPropertyGains(nino: String, taxYear: String, model: ResidentialDisposalsResult?) {
    // A null model sends nothing for either part.
    model ?: return
    // Each part's data may be null on its own, so one part can be deleted while the other is sent.
    saveSection(nino, taxYear, ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD, model.dataNonPpd?.dataStruct)
    saveSection(nino, taxYear, ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD, model.dataOverride?.dataStruct)
}

/**
 * Other savings (securities, foreign interest), and the UK accounts' annual summaries as the comparison's changes give them:
 * an account HMRC lacks is added, an updated (or re-used unmatched) one gets the file's interest, a dropped one zero interest.
 */
fun AppModel.saveSavingsIncome(nino: String, taxYear: String, model: OtherSavingsDiff?, accounts: UkSavingsComparison?) {
    // Other savings go through saveSection, separately from the accounts below, so each reports
    // its own progress.
    model?.let { saveSection(nino, taxYear, ReturnSection.SAVINGS_INCOME, it.dataResponse?.data) }
    val changes = accounts?.getChanges().orEmpty()
    // Returns unless some key other than Rename is present, so renames alone are never sent; a key
    // with an empty list still passes, giving a submission that reports 0 changes.
    if (changes.keys.none { it != "Rename" }) return
    // Each annual summary carries both interest figures, e.g.
    // {"taxedUkInterest":0.0,"untaxedUkInterest":0.0} for a dropped account.
    fun summary(taxed: Double, untaxed: Double) = buildJsonObject { put("taxedUkInterest", taxed); put("untaxedUkInterest", untaxed) }
    submitItems("UK savings accounts", taxYear) {
        // The account has to be created first, because its annual summary is written to the id
        // HMRC returns.
        changes["Add"].orEmpty().forEach { (record, _) ->
            val id = taxApiClient.addUkSavingsAccount(nino, record!!.getAccountName()).getOrThrow()
            taxApiClient.amendUkSavingsAnnualSummary(nino, taxYear, id, summary(record.getTaxedUkInterest(), record.getUntaxedUkInterest())).getOrThrow()
        }
        // Each pair is the file's record and HMRC's account; the summary goes to HMRC's account
        // id.
        changes["Update"].orEmpty().forEach { (record, account) ->
            taxApiClient.amendUkSavingsAnnualSummary(nino, taxYear, account!!.id, summary(record!!.getTaxedUkInterest(), record.getUntaxedUkInterest())).getOrThrow()
        }
        // A dropped account is not deleted; only its summary for this tax year is set to zero
        // interest.
        changes["Drop"].orEmpty().forEach { (_, account) -> taxApiClient.amendUkSavingsAnnualSummary(nino, taxYear, account!!.id, summary(0.0, 0.0)).getOrThrow() }
        // The reported count covers only the Add, Update and Drop entries.
        listOf("Add", "Update", "Drop").sumOf { changes[it].orEmpty().size }
    }
}

/**
 * Individuals Disclosures API, Create Marriage Allowance Claim, sent while the tab has no answer from HMRC; the tab shows HMRC's
 * answer (a claim made, or refused as one is already active), which counts in the sections' states until the files are read again.
 */
fun AppModel.saveMarriageAllowance(nino: String, model: MarriageAllowanceResult) {
    // Nothing is sent when the model has no claim data or already counts as matched.
    val data = model.data?.data?.takeIf { !model.isMatched } ?: return
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        // The Result is kept rather than thrown, so that a refusal can be shown in the tab as
        // HMRC's answer.
        val result = taxApiClient.createMarriageAllowance(nino, data)
        // Replaces the section with the file's data and HMRC's answer, either "Claim made" with
        // the correlation id or the failure, before any progress event.
        publishSection(ReturnQuestion.MARRIAGE_ALLOWANCE, MarriageAllowanceResult(Result.success(model.data), result.map { "Claim made: ${it.correlationId}" }))
        // Unlike submitItems, nothing triggers a re-read of HMRC after the claim.
        result.onSuccess { submitFlow.emit(SubmissionProgress.Success(it.correlationId, testMode())) }
            .onFailure { submitFlow.emit(SubmissionProgress.Failure(it, testMode())); logError("Marriage allowance claim failed: ${it.message}") }
    }
}

/** Update HMRC for a section held as several items: runs [steps] in order, reports progress, then re-reads HMRC. */
private fun AppModel.submitItems(what: String, taxYear: String, steps: suspend () -> Int) {
    // Launched in scope, so the caller returns at once and learns the outcome only through
    // submitFlow.
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        // The first call whose getOrThrow fails ends the remaining steps; the calls already made
        // stay made.
        runCatching { steps() }
            .onSuccess {
                // it is the count that steps returned, e.g. 3 gives "3 CIS deductions changes
                // sent".
                submitFlow.emit(SubmissionProgress.Success("$it $what changes sent", testMode()))
                logInfo("Updated HMRC $what for $taxYear: $it changes")
                // refreshSignal is emitted on both paths, so HMRC is read again even after a
                // partial failure.
                refreshSignal.emit(Unit)
            }
            .onFailure {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed updating HMRC $what for $taxYear: ${it.message}")
                refreshSignal.emit(Unit)
            }
    }
}

/** CIS: creates the file's new contractors, amends the changed ones and deletes the customer's submissions the file no longer has. */
fun AppModel.saveCisDeductions(nino: String, taxYear: String, model: CisDeductionsComparison?) {
    model ?: return
    submitItems("CIS deductions", taxYear) {
        // Creates run first, then amends, then deletes.
        model.getAdded().forEach { taxApiClient.createCisDeductions(nino, it.dataStruct).getOrThrow() }
        model.getUpdated().forEach { (entry, id) -> taxApiClient.amendCisDeductions(nino, id, entry.dataStruct).getOrThrow() }
        // An entry with no firstSubmissionId has nothing on HMRC to delete and is skipped.
        model.getDeleted().forEach { entry -> entry.firstSubmissionId?.let { taxApiClient.deleteCisDeductions(nino, taxYear, it).getOrThrow() } }
        // The count of added, updated and deleted entries as the model lists them.
        model.getAdded().size + model.getUpdated().size + model.getDeleted().size
    }
}

/** State benefits: the amendments sheet's changes (add, amend dates and amounts, delete, delete amounts, ignore, unignore). */
fun AppModel.saveStateBenefits(nino: String, taxYear: String, model: StateBenefitsDataModel?) {
    model ?: return
    submitItems("state benefits", taxYear) {
        // A validation error fails the whole submission before any call is made.
        model.validationError?.let { throw IllegalArgumentException(it) }
        // Both request lists are built before anything is sent, so a conversion failure stops
        // everything with nothing sent.
        val creates = model.toCreateRequests().getOrThrow()
        val dates = model.toAmendDateRequests().getOrThrow()
        // Benefits are created first, so the re-read below can see the ids HMRC gave them.
        creates.forEach { taxApiClient.createStateBenefit(nino, taxYear, it.benefitType, it.startDate, it.endDate).getOrThrow() }
        // A new benefit's amounts go to the id HMRC has just given it.
        val created = if (creates.isEmpty()) model
            else StateBenefitsDataModel(model.dataAmendBenefits, Result.success(taxApiClient.listStateBenefits(nino, taxYear).getOrThrow()))
        // Date amendments were built from the original model before the creates, so only the
        // amount requests use the re-read benefits.
        val amounts = created.toAmendAmountRequests().getOrThrow()
        // Dates are amended before amounts.
        dates.forEach { (id, d) -> taxApiClient.amendStateBenefit(nino, taxYear, id, d.startDate, d.endDate).getOrThrow() }
        amounts.forEach { (id, a) -> taxApiClient.amendStateBenefitAmounts(nino, taxYear, id, a.amount, a.taxPaid).getOrThrow() }
        // Each id becomes one change action: null for a delete, "amounts" to delete just the
        // amounts, "ignore" or "unignore"; deletes are sent first.
        val actions = model.deletedIds.map { it to null } + model.deleteAmountIds.map { it to "amounts" } +
            model.ignoredIds.map { it to "ignore" } + model.unignoredIds.map { it to "unignore" }
        actions.forEach { (id, action) -> taxApiClient.changeStateBenefit(nino, taxYear, id, action).getOrThrow() }
        // Each list counts in full, e.g. 1 create, 2 amount changes and 1 delete give 4.
        creates.size + dates.size + amounts.size + actions.size
    }
}

/**
 * Employments: the amendments sheet's changes (add a custom employment with its financial details, delete, ignore/unignore,
 * delete or amend financial details, amend a custom employment), then the non-PAYE tips and the other employment income.
 */
fun AppModel.saveEmployments(nino: String, taxYear: String, model: EmploymentsDataModel?) {
    model ?: return
    submitItems("employments", taxYear) {
        // As with state benefits, a validation error stops the steps before any call.
        model.validationError?.let { throw IllegalArgumentException(it) }
        // Counts calls as they succeed; a failure throws out before the count is returned.
        var sent = 0
        // getOrThrow turns a failed call into the exception that ends submitItems' steps.
        suspend fun send(call: suspend () -> Result<*>) { call().getOrThrow(); sent++ }
        // The add is counted through also, since its id is needed for the financial details that
        // follow.
        model.changes["Add"].orEmpty().forEach { (amendment, _) ->
            val id = taxApiClient.addCustomEmployment(nino, taxYear, amendment!!.createPayload()).getOrThrow().also { sent++ }
            // Financial details are sent only when the amendment carries an employment, to the id
            // just created.
            amendment.employment?.let { send { taxApiClient.amendEmploymentFinancialDetails(nino, taxYear, id, it.dataStruct) } }
        }
        // Delete ids pass a null action; the other id lists pass their action's name.
        model.deleteIds.forEach { send { taxApiClient.changeEmployment(nino, taxYear, it, null) } }
        model.ignoreIds.forEach { send { taxApiClient.changeEmployment(nino, taxYear, it, "ignore") } }
        model.unignoreIds.forEach { send { taxApiClient.changeEmployment(nino, taxYear, it, "unignore") } }
        model.deleteAmountIds.forEach { send { taxApiClient.changeEmployment(nino, taxYear, it, "financial-details") } }
        // With amended details the financial details are replaced; without them the
        // "financial-details" action is sent for that employment, as for deleteAmountIds.
        model.changes["UpdateFinancialDetails"].orEmpty().forEach { (amendment, employment) ->
            val details = amendment?.employment
            if (details != null) send { taxApiClient.amendEmploymentFinancialDetails(nino, taxYear, employment!!.employmentId, details.dataStruct) }
            else send { taxApiClient.changeEmployment(nino, taxYear, employment!!.employmentId, "financial-details") }
        }
        // Only employments for which sourceOf gives false are amended as custom; true or null are
        // skipped.
        model.changes["Update"].orEmpty().filter { (_, employment) -> model.sourceOf(employment) == false }.forEach { (amendment, employment) ->
            send { taxApiClient.amendCustomEmployment(nino, taxYear, employment!!.employmentId, amendment!!.createPayload()) }
        }
        // Tips are sent whenever they differ from HMRC's non-PAYE tips, null included: e.g. 50.0
        // against HMRC's null sends {"nonPayeIncome":{"tips":50.0}}, and null against 50.0 sends a
        // null body.
        val tips = model.dataSummary?.tips
        if (tips != model.hmrcNonPayeEmployment?.nonPayeIncome?.tips) send {
            taxApiClient.saveEmploymentIncomePart(nino, taxYear, "non-paye", tips?.let { buildJsonObject { put("nonPayeIncome", buildJsonObject { put("tips", it) }) } })
        }
        // Income details without data count as none.
        val other = model.dataIncomeDetails?.dataStruct?.takeIf { it.hasData() }
        // Sent when the file's details don't match HMRC's and either side has data: file data is
        // sent as is, and no file data while HMRC has some sends null; when both are empty nothing
        // is sent.
        if (other?.isDataMatch(model.hmrcIncomeDetails?.dataStruct) != true && (other != null || model.hmrcIncomeDetails?.hasData() == true)) send {
            taxApiClient.saveEmploymentIncomePart(nino, taxYear, "other",
                other?.let { Json.parseToJsonElement(taxApiClient.json.encodeToString(DataStructSerializer, it)).jsonObject })
        }
        // The total of every counted call, returned as the steps' result.
        sent
    }
}
