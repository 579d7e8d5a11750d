package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.FinalReturnConfig
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcmtd.data.source.DataStruct

// The final return's sections in the model (issue 15): each tab reads its comparison and Update HMRC
// sends the file's figures (or deletes HMRC's copy when the file has none).

@Suppress("UNCHECKED_CAST")
private fun <T> AppModel.section(question: ReturnQuestion): StateFlow<T?> =
    finalReturnSections.getOrPut(question) { MutableStateFlow(null) } as StateFlow<T?>

fun AppModel.finalReturnState(): StateFlow<FinalReturnState> = finalReturnStateFlow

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
fun AppModel.stateBenefits(): StateFlow<StateBenefitsDataModel?> = section(ReturnQuestion.STATE_PENSION)
fun AppModel.savingsIncome(): StateFlow<OtherSavingsDiff?> = section(ReturnQuestion.SAVINGS_INCOME)
fun AppModel.savingsAccounts(): StateFlow<UkSavingsComparison?> = savingsAccountsState
fun AppModel.otherIncome(): StateFlow<OtherIncomeComparison?> = section(ReturnQuestion.OTHER_INCOME)
fun AppModel.otherDeductions(): StateFlow<OtherDeductionsComparison?> = section(ReturnQuestion.SEAFARERS_DEDUCTION)
internal fun AppModel.employments(): StateFlow<EmploymentsDataModel?> = section(ReturnQuestion.PAYE_EMPLOYMENT)
fun AppModel.foreignPensions(): StateFlow<ForeignPensionDataModel?> = section(ReturnQuestion.FOREIGN_PENSIONS)
fun AppModel.foreignIncome(): StateFlow<ForeignIncomeDataModel?> = section(ReturnQuestion.FOREIGN_INCOME)
fun AppModel.insurancePolicies(): StateFlow<InsurancePoliciesResult?> = section(ReturnQuestion.INSURANCE_POLICIES)
fun AppModel.foreignReliefs(): StateFlow<ForeignReliefsResult?> = section(ReturnQuestion.FOREIGN_RELIEFS)
fun AppModel.pensionCharges(): StateFlow<PensionChargesResult?> = section(ReturnQuestion.PENSION_CHARGES)
fun AppModel.pensionReliefs(): StateFlow<PensionReliefsResult?> = section(ReturnQuestion.PENSION_RELIEFS)
fun AppModel.investmentReliefs(): StateFlow<InvestmentReliefsResult?> = section(ReturnQuestion.INVESTMENT_RELIEFS)
fun AppModel.otherReliefs(): StateFlow<OtherReliefsResult?> = section(ReturnQuestion.OTHER_RELIEFS)

/** Update HMRC for one section: sends [data] (or deletes HMRC's copy), reports progress, then re-reads HMRC. */
private fun AppModel.saveSection(nino: String, taxYear: String, section: ReturnSection, data: DataStruct?) {
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        taxApiClient.saveReturnSection(nino, taxYear, section, data)
            .onSuccess {
                submitFlow.emit(SubmissionProgress.Success(it, testMode()))
                logInfo("Updated HMRC $section for $taxYear: $it")
                refreshSignal.emit(Unit)
            }
            .onFailure {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed updating HMRC $section for $taxYear: ${it.message}")
            }
    }
}

fun AppModel.saveDisclosures(nino: String, taxYear: String, model: DisclosuresResult) =
    saveSection(nino, taxYear, ReturnSection.DISCLOSURES, model.getDataDisclosures()?.dataStruct)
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
fun AppModel.triggerFinalCalculation(nino: String, taxYear: String, type: String) {
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        taxApiClient.triggerCalculation(nino, taxYear, type)
            .onSuccess { submitFlow.emit(SubmissionProgress.Success(it, testMode())); logInfo("Triggered $type calculation $it") }
            .onFailure { submitFlow.emit(SubmissionProgress.Failure(it, testMode())); logError("Failed triggering $type calculation: ${it.message}") }
    }
}
