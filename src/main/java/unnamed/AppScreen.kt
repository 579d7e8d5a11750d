/*
 * Builds the main window from the tabs panel and every dialog its callbacks lead to. The
 * quarterly, annual, losses and adjustable summary dialogs follow the model's state flows. Each
 * appears only while its flow holds a result, picks its dialog by that result's type, and closes
 * by selecting null. The account, data source, property and final declaration dialogs hang on
 * remembered local state instead. Each dialog's submit progress comes from dialogStatus, keyed on
 * the item the dialog was opened for.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * The main window's content: the tabs panel, the dialogs its callbacks open, and the print preview.
 */
@Composable
fun AppScreen(appModel: AppModel, onExitApp: () -> Unit) {
    // Settings store that the account dialog uses to save, select and delete accounts.
    val store = appModel.settingsRepository
    val controller = appModel.mtdController()
    // Test user and agent creation are launched in this scope, which is cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // These flags and ids live only in this composition. A true flag or non-null id shows its
    // dialog, and that dialog's dismiss resets it.
    var selectData by remember { mutableStateOf(false) }
    var manageAccounts by remember { mutableStateOf(false) }
    var propertyBusinessId by remember { mutableStateOf<String?>(null) }
    var finalObligation by remember { mutableStateOf<FinalDeclarationObligation?>(null) }

    // onSelectIEReturn resolves the key against the current income tax state. An unknown business
    // or quarter resolves to null, which clears the selection just as closing the dialog does.
    TabsPanel(
        appModel,
        onSelectDataSource = { selectData = true },
        onManagePropertyDetails = { propertyBusinessId = it },
        onManageAccountDetails = { manageAccounts = true },
        onSelectIEReturn = { appModel.selectReturn(appModel.niReturnsState.value?.resolve(it)) },
        onSelectAllowAndAdjust = { appModel.selectAnnual(it) },
        onTriggerAdjustableSummary = { appModel.triggerAdjustableSummary(it) },
        onCreateLossAndClaim = { appModel.selectLossesAndClaims(it) },
        onSelectBSAdjustableSummary = { business, summary -> appModel.selectBsas(business, summary) },
        onSelectFinalObligation = { finalObligation = it },
    )

    // The chosen quarterly return's dialog, once its two sides are read.
    val returnData by appModel.selectedReturn.collectAsState()
    val quarterly by appModel.quarterlyStatusState.collectAsState()
    // One print action is shared by the submission dialogs below and sends their rendered pages to
    // PrintUtil.
    val print: (List<java.awt.image.BufferedImage>) -> Unit = { PrintUtil.submitPrintRequest(it) }
    returnData?.let { data ->
        val close = { appModel.selectReturn(null) }
        val submitStatus = appModel.dialogStatus(data)
        // A status is used only when its periodData matches the selected return. A status still
        // held from another return shows nothing until the selected one is read.
        when (val status = quarterly?.takeIf { it.periodData == data }) {
            is QuarterlySubmission -> ProcessSEObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            is UkPropertyPeriodStatus -> ProcessUKPObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            is ForeignPropertyQuarterlyUpdates -> ProcessForeignPropObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            else -> {}
        }
    }
    // The chosen business's annual, losses and claims and adjustable summary dialogs, once their two sides are read.
    val annual by appModel.annualDialogState.collectAsState()
    // Closing selects null, which empties annualDialogState and removes the dialog.
    val closeAnnual = { appModel.selectAnnual(null) }
    // Progress is keyed on the annual dialog's key, so opening it for another business starts
    // again from Pending.
    val annualStatus = appModel.dialogStatus(appModel.annualDialogKey.collectAsState().value)
    // Any other value, null included, shows no annual dialog; the foreign property variant also
    // gets the properties, or an empty list when no income tax state is loaded.
    when (val status = annual) {
        is AnnualSummaryResult -> ProcessSEAAADialog(status, annualStatus, print, { appModel.submitAnnual(status.summary, it) }, closeAnnual)
        is UkPropertyAnnualResult -> ProcessUKPAAADialog(status, annualStatus, print, { appModel.submitAnnual(status.summary, it) }, closeAnnual)
        is ForeignPropertyAllowances -> ProcessFPAAADialog(status, appModel.niReturnsState.value?.foreignPropertyDetails.orEmpty(), annualStatus, print,
            { appModel.submitAnnual(status.summary, it) }, closeAnnual)
        else -> {}
    }
    // The losses and claims dialog shows whenever this state is non-null and closes by selecting
    // null.
    val losses by appModel.lossesDialogState.collectAsState()
    val lossesStatus = appModel.dialogStatus(appModel.lossesDialogKey.collectAsState().value)
    losses?.let { status ->
        ProcessLossClaimDialog(status, lossesStatus, print, { appModel.submitLossesAndClaims(status.businessSummary, it) }) { appModel.selectLossesAndClaims(null) }
    }
    // Adjustable summary dialogs close through selectBsas(null, null). The UK property variant
    // submits getData(), while the other two submit dataStruct.
    val bsas by appModel.reportSectionState.collectAsState()
    val closeBsas = { appModel.selectBsas(null, null) }
    val bsasStatus = appModel.dialogStatus(appModel.bsasDialogKey.collectAsState().value)
    when (val section = bsas) {
        is SeBsasSubmission -> ProcessSEBSASDialog(section, bsasStatus, print, { appModel.submitBsasAdjustments(section, it.dataStruct) }, closeBsas)
        is UkpBsasSubmission -> ProcessUKPBSASDialog(section, bsasStatus, print, { appModel.submitBsasAdjustments(section, it.getData()) }, closeBsas)
        is ForeignPropertySubmission -> ProcessFPBSASDialog(section, bsasStatus, print, { appModel.submitBsasAdjustments(section, it.dataStruct) }, closeBsas)
        else -> {}
    }
    // The data source dialog resets its own flag when dismissed.
    if (selectData) {
        SelectDataDialog(appModel) { selectData = false }
    }
    if (manageAccounts) {
        // Accounts and settings are collected only while this dialog is open.
        val accounts by store.accounts.collectAsState()
        val appSettings by store.appSettings.collectAsState()
        // A new account is saved, then selected. Test accounts follow the same path only when the
        // controller returns one, so a null result leaves the accounts unchanged. Test mode
        // changes only while a user is loaded.
        SelectAccountDialog(
            activeAccountName = appSettings.activeAccountName,
            availableAccounts = accounts,
            isTestMode = appSettings.isTestMode,
            onDismiss = { manageAccounts = false },
            onAccountDeleted = { store.deleteAccount(it) },
            onAccountSelected = { store.selectAccount(it); manageAccounts = false },
            onCreateAccount = { store.saveAccount(it); store.selectAccount(it.name); manageAccounts = false },
            onCreateTestAccount = { services ->
                scope.launch { controller.createTestUser(services)?.let { store.saveAccount(it); store.selectAccount(it.name) } }
            },
            onCreateTestAgent = {
                scope.launch { controller.createTestAgent()?.let { store.saveAccount(it); store.selectAccount(it.name) } }
            },
            onTestModeSelected = { testMode -> appModel.users().value?.let { store.setTestMode(testMode, it.safeEmail) } },
            onLogout = { manageAccounts = false; controller.logout(); onExitApp() },
        )
    }
    // The property details dialog opens for the business id the tabs panel passed and clears it on
    // dismiss.
    propertyBusinessId?.let { businessId ->
        ManagePropertyDetailsDialog(appModel, businessId) { propertyBusinessId = null }
    }
    // The final declaration dialog stays open for the obligation picked in the tabs and clears it
    // on dismiss.
    finalObligation?.let { obligation ->
        FinalReturnTabsDialog(appModel, obligation, { PrintUtil.submitPrintRequest(it) }) { finalObligation = null }
    }
    // The print preview host is composed on every pass, whichever dialog is open.
    PrintPreviewHost()
}

/**
 * The progress of what the dialog opened on [dialog] sends: collected anew each time [dialog] changes, so a dialog shows
 * only its own submissions, not one made elsewhere before it opened.
 */
@Composable
private fun AppModel.dialogStatus(dialog: Any?): SubmitStatus =
    key(dialog) { submitFlow.collectAsState(SubmissionProgress.Pending(testMode())).value }
