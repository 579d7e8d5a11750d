/*
 * Shows a large dialog for tailoring a client's final tax return. An overview tab lists the
 * return's sections, and picking one swaps the dialog's content to that section's tab. The open
 * section is held in displayedEntry, and null there means the overview. Each section branch
 * collects its data from AppModel while shown, and its Update HMRC callback passes the current
 * value to the matching AppModel save method, mostly with the client's nino and tax year. The
 * overview's section order is worked out once per client, after every section has loaded, and is
 * kept for the rest of that client's session.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.FinalReturnConfig

/**
 * Composes nothing when there is no active account. finalOb is passed unchanged to every tab, and
 * onPrint is forwarded as-is from each tab to the caller. onDismiss closes the whole dialog and is
 * reached only from the overview, either through the overview tab's own dismiss or through a
 * dialog dismiss while no section is open.
 */
@Composable
fun FinalReturnTabsDialog(
    appModel: AppModel,
    finalOb: FinalDeclarationObligation,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both flows are read with collectAsState() and no initial value, which Compose offers only
    // for StateFlow, so each always has a current value. Any emission recomposes the dialog and
    // its open tab.
    val currentClient by appModel.activeAccount().collectAsState()
    val finalReturn by appModel.finalReturnState().collectAsState()
    // With no active account the function returns before showing the dialog, so everything below
    // can rely on state being non-null. When an account appears, the next recomposition draws the
    // dialog.
    val state = currentClient ?: return
    val nino = state.nino
    // Keyed on nino, so switching to another client discards the open section and shows the
    // overview again.
    val displayedEntry = remember(nino) { mutableStateOf<ReturnQuestion?>(null) }
    // Remembered here, outside the overview branch, so the overview keeps its scroll position
    // while a section is open and on return. Like the other remembered values, it resets to the
    // top when the client changes.
    val scrollState = remember(nino) { ScrollState(initial = 0) }
    // Null until the sort has run; until then the overview falls back to the enum's declaration
    // order. Keying on nino gives each client its own sort.
    val selectedEntries = remember(nino) { mutableStateOf<List<ReturnQuestion>?>(null) }
    // The sections' comparisons are read while the dialog is open, again after each Update HMRC.
    LaunchedEffect(nino, state.taxYear) { appModel.watchFinalReturn(nino, state.taxYear) }
    // Restarts on every finalReturn emission, but the null check lets the sort run only once per
    // client. Later emissions, such as the re-reads after a save, therefore never move rows in the
    // overview.
    LaunchedEffect(nino, finalReturn) {
        // Order the sections once, as soon as every section has been loaded
        if (selectedEntries.value == null && ReturnQuestion.entries.all {
                // A null section means that section has not been loaded yet. One missing section
                // is enough to put the sort off to a later emission.
                finalReturn.getSection(it) != null
            }) {
            // A client with no saved config is sorted with a default FinalReturnConfig.
            val selection = state.finalReturnConfig ?: FinalReturnConfig()

            // sortOrder gives each section a key from the config and the loaded return, and
            // sortedWith is stable, so sections with equal keys keep enum order. Example: with
            // enum order A, B, C and keys A=0, B=1, C=0, the result is A, C, B.
            selectedEntries.value = ReturnQuestion.entries.sortedWith(
                compareBy { section -> selection.sortOrder(section, finalReturn) },
            )
        }
    }
    // Clears the open section, which brings back the overview. Every section tab's onClose goes
    // through this, as does the dialog's dismiss while a section is open.
    val selection: () -> Unit = { displayedEntry.value = null }
    // Makes dismiss act as a back step. With a section open, the first dismiss returns to the
    // overview, and only a second dismiss reaches onDismiss and closes the dialog.
    val onDialogDismiss: () -> Unit = {
        if (displayedEntry.value == null) {
            onDismiss()
        } else {
            selection()
        }
    }
    // actions is empty, so all saving, printing and closing go through the callbacks handed to
    // whichever tab is being shown.
    showAppDialog(
        title = "Tailor Final Return",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDialogDismiss,
        actions = {},
    ) {
        // Each branch subscribes to its section's flow with collectAsState only while that branch
        // is composed. Switching sections leaves the old branch, which drops its subscription, and
        // the new branch starts its own.
        when (displayedEntry.value) {
            ReturnQuestion.DISCLOSURES -> {
                // onUpdateHMRC reads disclosures.value when it is invoked, not when it is
                // composed, so the latest collected data is what gets saved. While that value is
                // still null the call does nothing.
                val disclosures = appModel.disclosures().collectAsState()
                DisclosuresTab(
                    state,
                    finalOb,
                    disclosures.value,
                    onUpdateHMRC = {
                        val disclosuresDataModel = disclosures.value
                        if (disclosuresDataModel != null) {
                            appModel.saveDisclosures(state.nino, state.taxYear, disclosuresDataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // The save receives partnershipIncome.value as currently collected, with no null check
            // in this branch.
            ReturnQuestion.PARTNERSHIP_INCOME -> {
                val partnershipIncome = appModel.partnershipIncome().collectAsState()
                PartnershipIncomeTab(
                    state,
                    finalOb,
                    partnershipIncome.value,
                    onUpdateHMRC = {
                        appModel.savePartnershipIncome(state.nino, state.taxYear, partnershipIncome.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Same pattern as above: saveCisDeductions gets the current collected value together
            // with the client's nino and tax year.
            ReturnQuestion.CIS -> {
                val cisDeductions = appModel.cisDeductions().collectAsState()
                CISDeductionsTab(
                    state,
                    finalOb,
                    cisDeductions.value,
                    onUpdateHMRC = {
                        appModel.saveCisDeductions(state.nino, state.taxYear, cisDeductions.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Null-guarded like disclosures, so pressing Update HMRC before the expenses have been
            // collected saves nothing.
            ReturnQuestion.EMPLOYMENT_EXPENSES -> {
                val employmentExpenses = appModel.employmentExpenses().collectAsState()
                EmploymentExpensesTab(
                    state,
                    finalOb,
                    employmentExpenses.value,
                    onUpdateHMRC = {
                        val employmentExpensesDataModel = employmentExpenses.value
                        if (employmentExpensesDataModel != null) {
                            appModel.saveEmploymentExpenses(state.nino, state.taxYear, employmentExpensesDataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            ReturnQuestion.OTHER_CAPITAL_GAINS -> {
                val otherCapitalGains = appModel.otherCapitalGains().collectAsState()
                OtherCapitalGainsTab(
                    state,
                    finalOb,
                    otherCapitalGains.value,
                    onUpdateHMRC = {
                        appModel.saveOtherCapitalGains(state.nino, state.taxYear, otherCapitalGains.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Residential property gains use the property capital gains tab and their own flow and
            // save method.
            ReturnQuestion.RESIDENTIAL_PROPERTY_GAINS -> {
                val residentialPropertyGains = appModel.residentialPropertyGains().collectAsState()
                renderPropertyCapitalGainsTab(
                    state,
                    finalOb,
                    residentialPropertyGains.value,
                    onUpdateHMRC = {
                        appModel.saveResidentialPropertyGains(state.nino, state.taxYear, residentialPropertyGains.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Guarded against null: the winter fuel payment is saved only once its data has been
            // collected.
            ReturnQuestion.WINTER_FUEL_PAYMENT -> {
                val winterFuelPayment = appModel.winterFuelPayment().collectAsState()
                WinterFuelPaymentTab(
                    state,
                    finalOb,
                    winterFuelPayment.value,
                    onUpdateHMRC = {
                        val dataModel = winterFuelPayment.value
                        if (dataModel != null) {
                            appModel.saveWinterFuelPayment(state.nino, state.taxYear, dataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Also null-guarded, so no save runs for high income child benefit until its data is
            // present.
            ReturnQuestion.HIGH_INCOME_CHILD_BENEFIT -> {
                val highIncomeChildBenefit = appModel.highIncomeChildBenefit().collectAsState()
                HighIncomeChildBenefitTab(
                    state,
                    finalOb,
                    highIncomeChildBenefit.value,
                    onUpdateHMRC = {
                        val highIncomeChildBenefitDataModel = highIncomeChildBenefit.value
                        if (highIncomeChildBenefitDataModel != null) {
                            appModel.saveHighIncomeChildBenefit(state.nino, state.taxYear, highIncomeChildBenefitDataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Null-guarded as well. This branch differs from the others in its save call's
            // arguments.
            ReturnQuestion.MARRIAGE_ALLOWANCE -> {
                val marriageAllowance = appModel.marriageAllowance().collectAsState()
                MarriageAllowanceTab(
                    state,
                    finalOb,
                    marriageAllowance.value,
                    onUpdateHMRC = {
                        val dataModel = marriageAllowance.value
                        if (dataModel != null) {
                            // Here only the nino and the data go to the save; no tax year is
                            // passed, unlike every other section save in this dialog.
                            appModel.saveMarriageAllowance(state.nino, dataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // null shows the overview. Its onDismiss goes straight to the outer onDismiss, which
            // does the same as onDialogDismiss here because no section is open. sectionOrder uses
            // the enum's declaration order until the one-time sort has filled selectedEntries.
            // onCreate saves a FinalReturnConfig, but that does not re-sort the list, since the
            // sort runs once per client. onTriggerFinalCalculation passes the chosen type along
            // with the client's nino and tax year.
            null ->
                TailorFinalReturnTab(
                    currentClient!!,
                    isTestMode = appModel.testMode(),
                    obligation = finalOb,
                    finalReturnState = finalReturn,
                    sectionOrder = selectedEntries.value ?: ReturnQuestion.entries,
                    scrollState = scrollState,
                    onCreate = { finalReturnConfig ->
                        appModel.saveFinalReturnConfig(finalReturnConfig)
                    },
                    onSelected = { section ->
                        displayedEntry.value = section
                    },
                    onTriggerFinalCalculation = { type ->
                        appModel.triggerFinalCalculation(state.nino, state.taxYear, type)
                    },
                    onDismiss = onDismiss,
                )
            // Null-guarded too: nothing is saved for other expenses until that data has been
            // collected.
            ReturnQuestion.OTHER_EXPENSES -> {
                val otherExpenses = appModel.otherExpenses().collectAsState()
                OtherExpensesTab(
                    state,
                    finalOb,
                    otherExpenses.value,
                    onUpdateHMRC = {
                        val otherExpensesDataModel = otherExpenses.value
                        if (otherExpensesDataModel != null) {
                            appModel.saveOtherExpenses(state.nino, state.taxYear, otherExpensesDataModel)
                        }
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Passes ukDividends.value to the save without a null check, read at the moment Update
            // HMRC is invoked.
            ReturnQuestion.UK_DIVIDENDS -> {
                val ukDividends = appModel.ukDividends().collectAsState()
                UKDividendsTab(
                    state,
                    finalOb,
                    ukDividends.value,
                    onUpdateHMRC = {
                        appModel.saveUkDividends(state.nino, state.taxYear, ukDividends.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            ReturnQuestion.CHARITABLE_GIVING -> {
                val charitableGiving = appModel.charitableGiving().collectAsState()
                charitableGivingTab(
                    state,
                    finalOb,
                    charitableGiving.value,
                    onUpdateHMRC = {
                        appModel.saveCharitableGiving(state.nino, state.taxYear, charitableGiving.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Foreign dividends follow the plain pattern: collect while shown, and save the
            // current value for this nino and tax year.
            ReturnQuestion.FOREIGN_DIVIDENDS -> {
                val foreignDividends = appModel.foreignDividends().collectAsState()
                ForeignDividendsTab(
                    state,
                    finalOb,
                    foreignDividends.value,
                    onUpdateHMRC = {
                        appModel.saveForeignDividends(state.nino, state.taxYear, foreignDividends.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // The STATE_PENSION section is backed by the stateBenefits flow, the StateBenefitsTab
            // and saveStateBenefits.
            ReturnQuestion.STATE_PENSION -> {
                val stateBenefits = appModel.stateBenefits().collectAsState()
                StateBenefitsTab(
                    state,
                    finalOb,
                    stateBenefits.value,
                    onUpdateHMRC = {
                        appModel.saveStateBenefits(state.nino, state.taxYear, stateBenefits.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Savings is one of two branches that also watch submitFlow. Update HMRC sends the
            // income and the accounts list together, each read as it stands at the moment of the
            // call.
            ReturnQuestion.SAVINGS_INCOME -> {
                val savingsIncome = appModel.savingsIncome().collectAsState()
                val savingsAccounts = appModel.savingsAccounts().collectAsState()
                // submitFlow needs an initial value, so until it emits, the tab sees Pending built
                // with the current test mode. The savings and PAYE branches each collect it
                // separately, only while their branch is composed.
                val submitStatus = appModel.submitFlow.collectAsState(
                    initial = SubmissionProgress.Pending(appModel.testMode()),
                )
                savingsIncomeTab(
                    state,
                    finalOb,
                    savingsIncome.value,
                    accountsDataModel = savingsAccounts.value,
                    submittedObligation = submitStatus.value,
                    onUpdateHMRC = {
                        appModel.saveSavingsIncome(state.nino, state.taxYear, savingsIncome.value, savingsAccounts.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Other income is saved from its current collected value with no null check in this
            // branch.
            ReturnQuestion.OTHER_INCOME -> {
                val otherIncome = appModel.otherIncome().collectAsState()
                OtherIncomeTab(
                    state,
                    finalOb,
                    otherIncome.value,
                    onUpdateHMRC = {
                        appModel.saveOtherIncome(state.nino, state.taxYear, otherIncome.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // The SEAFARERS_DEDUCTION section is served by the otherDeductions flow and
            // OtherDeductionsTab, and saved through saveOtherDeductions.
            ReturnQuestion.SEAFARERS_DEDUCTION -> {
                val otherDeductions = appModel.otherDeductions().collectAsState()
                OtherDeductionsTab(
                    state,
                    finalOb,
                    otherDeductions.value,
                    onUpdateHMRC = {
                        appModel.saveOtherDeductions(state.nino, state.taxYear, otherDeductions.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // As with savings, the employments tab receives submission progress, which starts as
            // Pending for the current test mode until submitFlow emits.
            ReturnQuestion.PAYE_EMPLOYMENT -> {
                val employments = appModel.employments().collectAsState()
                val submitStatus = appModel.submitFlow.collectAsState(
                    initial = SubmissionProgress.Pending(appModel.testMode()),
                )
                EmploymentsTab(
                    state,
                    finalOb,
                    employments.value,
                    submissionProgress = submitStatus.value,
                    onUpdateHMRC = {
                        appModel.saveEmployments(state.nino, state.taxYear, employments.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Foreign pensions are collected while this branch is shown and saved as-is for this
            // client and tax year.
            ReturnQuestion.FOREIGN_PENSIONS -> {
                val foreignPensions = appModel.foreignPensions().collectAsState()
                ForeignPensionsTab(
                    state,
                    finalOb,
                    foreignPensions.value,
                    onUpdateHMRC = {
                        appModel.saveForeignPensions(state.nino, state.taxYear, foreignPensions.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // FOREIGN_INCOME maps to ForeignIncomesTab, fed by foreignIncome and saved through
            // saveForeignIncome.
            ReturnQuestion.FOREIGN_INCOME -> {
                val foreignIncome = appModel.foreignIncome().collectAsState()
                ForeignIncomesTab(
                    state,
                    finalOb,
                    foreignIncome.value,
                    onUpdateHMRC = {
                        appModel.saveForeignIncome(state.nino, state.taxYear, foreignIncome.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Insurance policies follow the unguarded pattern: the current value is passed to the
            // save whatever it holds.
            ReturnQuestion.INSURANCE_POLICIES -> {
                val insurancePolicies = appModel.insurancePolicies().collectAsState()
                InsurancePoliciesTab(
                    state,
                    finalOb,
                    insurancePolicies.value,
                    onUpdateHMRC = {
                        appModel.saveInsurancePolicies(state.nino, state.taxYear, insurancePolicies.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Foreign reliefs are saved from the value collected at the time Update HMRC is
            // invoked.
            ReturnQuestion.FOREIGN_RELIEFS -> {
                val foreignReliefs = appModel.foreignReliefs().collectAsState()
                ForeignReliefsTab(
                    state,
                    finalOb,
                    foreignReliefs.value,
                    onUpdateHMRC = {
                        appModel.saveForeignReliefs(state.nino, state.taxYear, foreignReliefs.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Pension charges follow the same collect-and-save pattern, keyed by the client's nino
            // and tax year.
            ReturnQuestion.PENSION_CHARGES -> {
                val pensionCharges = appModel.pensionCharges().collectAsState()
                PensionChargesTab(
                    state,
                    finalOb,
                    pensionCharges.value,
                    onUpdateHMRC = {
                        appModel.savePensionCharges(state.nino, state.taxYear, pensionCharges.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Pension reliefs are saved through savePensionReliefs with the current collected
            // value.
            ReturnQuestion.PENSION_RELIEFS -> {
                val pensionReliefs = appModel.pensionReliefs().collectAsState()
                PensionReliefsTab(
                    state,
                    finalOb,
                    pensionReliefs.value,
                    onUpdateHMRC = {
                        appModel.savePensionReliefs(state.nino, state.taxYear, pensionReliefs.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // In this tab the save callback parameter is named onUpdateHmrc. It saves
            // investmentReliefs.value as currently collected.
            ReturnQuestion.INVESTMENT_RELIEFS -> {
                val investmentReliefs = appModel.investmentReliefs().collectAsState()
                InvestmentReliefsTab(
                    state,
                    finalOb,
                    investmentReliefs.value,
                    onUpdateHmrc = {
                        appModel.saveInvestmentReliefs(state.nino, state.taxYear, investmentReliefs.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
            // Closing here, as in every section branch, returns to the overview rather than
            // closing the dialog.
            ReturnQuestion.OTHER_RELIEFS -> {
                val otherReliefs = appModel.otherReliefs().collectAsState()
                OtherReliefsTab(
                    state,
                    finalOb,
                    otherReliefs.value,
                    onUpdateHMRC = {
                        appModel.saveOtherReliefs(state.nino, state.taxYear, otherReliefs.value)
                    },
                    onPrint = { content ->
                        onPrint(content)
                    },
                    onClose = {
                        selection()
                    },
                )
            }
        }
    }
}
