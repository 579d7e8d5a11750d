package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
fun AppScreen(appModel: AppModel) {
    val store = appModel.settingsRepository
    val controller = appModel.mtdController()
    val scope = rememberCoroutineScope()
    var selectData by remember { mutableStateOf(false) }
    var manageAccounts by remember { mutableStateOf(false) }
    var propertyBusinessId by remember { mutableStateOf<String?>(null) }
    var finalObligation by remember { mutableStateOf<FinalDeclarationObligation?>(null) }

    TabsPanel(
        appModel,
        onSelectDataSource = { selectData = true },
        onManagePropertyDetails = { propertyBusinessId = it },
        onManageAccountDetails = { manageAccounts = true },
        onSelectIEReturn = { appModel.selectReturn(appModel.niReturnsState.value?.resolve(it)) },
        // ProcessSEAAADialog / ProcessUKPAAADialog / ProcessFPAAADialog belong here.
        onSelectAllowAndAdjust = { appModel.logInfo("Annual allowances and adjustments of ${it.businessId} chosen") },
        onTriggerAdjustableSummary = { appModel.logInfo("New adjustable summary of ${it.businessId} asked for") },
        // ProcessLossClaimDialog belongs here.
        onCreateLossAndClaim = { appModel.logInfo("Losses and claims of ${it.businessId} chosen") },
        // ProcessSEBSASDialog / ProcessUKPBSASDialog / ProcessFPBSASDialog belong here.
        onSelectBSAdjustableSummary = { business, summary -> appModel.logInfo("Adjustable summary ${summary.calculationId} of ${business.businessId} chosen") },
        onSelectFinalObligation = { finalObligation = it },
    )

    // The chosen quarterly return's dialog, once its two sides are read.
    val returnData by appModel.selectedReturn.collectAsState()
    val quarterly by appModel.quarterlyStatusState.collectAsState()
    val submitStatus by appModel.submitFlow.collectAsState(SubmissionProgress.Pending(appModel.testMode()))
    returnData?.let { data ->
        val print: (List<java.awt.image.BufferedImage>) -> Unit = { PrintUtil.submitPrintRequest(it) }
        val close = { appModel.selectReturn(null) }
        when (val status = quarterly?.takeIf { it.periodData == data }) {
            is QuarterlySubmission -> ProcessSEObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            is UkPropertyPeriodStatus -> ProcessUKPObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            is ForeignPropertyQuarterlyUpdates -> ProcessForeignPropObligationDialog(status, submitStatus, print, { appModel.submitQuarterly(data, it) }, close)
            else -> {}
        }
    }
    if (selectData) {
        SelectDataDialog(appModel) { selectData = false }
    }
    if (manageAccounts) {
        val accounts by store.accounts.collectAsState()
        val appSettings by store.appSettings.collectAsState()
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
            onLogout = { manageAccounts = false; controller.logout() },
        )
    }
    propertyBusinessId?.let { businessId ->
        ManagePropertyDetailsDialog(appModel, businessId) { propertyBusinessId = null }
    }
    finalObligation?.let { obligation ->
        FinalReturnTabsDialog(appModel, obligation, { PrintUtil.submitPrintRequest(it) }) { finalObligation = null }
    }
    PrintPreviewHost()
}
