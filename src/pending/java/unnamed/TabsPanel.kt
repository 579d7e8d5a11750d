package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

// Builds the tabs panel: it collects the app state, runs the loading and dialog effects,
// and lays out the tab row and the panel content.
@Composable
fun TabsPanel(
    appModel: AppModel,
    onSelectDataSource: () -> Unit,                                                        /* called when a data source is selected from the UI */
    onManagePropertyDetails: (String) -> Unit,                                              /* called when property details are managed from the UI */
    onManageAccountDetails: () -> Unit,                                                    /* called when account details are managed from the UI */
    onSelectIEReturn: (IEReturnKey) -> Unit,                                                /* called when an I&E return is selected from the UI */
    onSelectAllowAndAdjust: (BusinessSummary) -> Unit,                                      /* called when a business summary allowance/adjustment is selected */
    onTriggerAdjustableSummary: (BusinessSummary) -> Unit,
    onCreateLossAndClaim: (BusinessSummary) -> Unit,
    onSelectBSAdjustableSummary: (BusinessSummary, BsAdjustable.BsaSummary) -> Unit,        /* called when a business summary adjustable summary is selected */
    onSelectFinalObligation: (FinalDeclarationObligation) -> Unit                           /* called when a final declaration obligation is selected */
) {
    val users = appModel.users().collectAsState()
    val message = appModel.message().collectAsState()
    val property = appModel.property().collectAsState()
   val ieReturns = appModel.ieReturns().collectAsState()
    val activeAccount = appModel.activeAccount().collectAsState()
    val property_losses = appModel.propertyLosses().collectAsState()
    val business_ies = appModel.businessIes().collectAsState()
   val business_details = appModel.businessDetails().collectAsState()
    val itsaFinalStatus = appModel.itsaFinalStatus().collectAsState()
    val itsaObligations = appModel.itsaObligations().collectAsState()
    val itsaSubmissions = appModel.itsaSubmissions().collectAsState()
    val it = appModel.itsaSummaries().collectAsState()
    val itsa_props_cris = appModel.itsaPropsCris().collectAsState()
    // These flags are local to this composition and all start false again if the panel is
    // recreated.
    val selectionShown = remember { mutableStateOf(false) }
    val sheetShown = remember { mutableStateOf(false) }
    /* remember the list of tab items */
    val listOfTabItems = appModel.tabItems().collectAsState()
    /* remember the tab item selected */
    val tabItem = appModel.selectedTabItem().collectAsState()
    /* get the current viewport */
    val viewport = appModel.viewport().collectAsState()
    val guiState = appModel.guiState().collectAsState()
    val statusCheckResult = appModel.statusChecker().statusCheckResult().collectAsState()
    val stopIteration = appModel.prompts().passwordPrompt().collectAsState()
    val businessPanelShown = remember { mutableStateOf(false) }
    val dialogShown = remember { mutableStateOf(false) }
    val pickerShown = remember { mutableStateOf(false) }
    val noticeShown = remember { mutableStateOf(false) }
    val warningShown = remember { mutableStateOf(false) }

    // Keyed on Unit, this collects for as long as the panel stays composed and is not restarted by
    // recomposition; the emitted value is ignored, and every request just calls picker with the
    // shared flag.
    LaunchedEffect(Unit) {
        appModel.pickerRequests().collect { value ->
            picker(appModel, pickerShown)
        }
    }

    if (getWarningShown(warningShown)) {
        codingOutDialog(appModel) { hideNotice(warningShown) }
    }
    // Holds the index chosen through selectTabItem; it is passed to the content below and read
    // there.
    val stopIterations = remember { mutableIntStateOf(0) }
    val selectTabItem: (Int) -> Unit = { value -> selectIndex(stopIterations, value) }
        /* Select an item from a list */

    if (readStatusText(stopIteration).isNotEmpty()) {
        // This state is remembered inside the prompt branch, so it is dropped whenever the prompt
        // text goes empty and starts again as an empty string the next time a prompt appears.
        val stopProperty = remember { mutableStateOf<String>("") }
        val passwordPrompt = readStatusText(stopIteration)
        val okButtonHandler: (String) -> Unit = { value -> okWarning(appModel, stopProperty, stopIteration, value) }
        val cancelButtonHandler: () -> Unit = { zoomToWorldFlyOver(appModel, stopIteration) }
        passwordFileDialog(passwordPrompt, okButtonHandler, cancelButtonHandler)
    }

    /* Dialog composable types */

     if (getDialogShown(dialogShown)) {                    /* Display a dialog */
         // With no user account the dialog flag can stay true while nothing is shown.
         readUserAccount(users)?.let { account ->
            AppAccountDialog(account, readActiveAccount(activeAccount), { onPanelClosed(appModel) }, { showPicker(pickerShown) }) { closeDialog(dialogShown) }
         }
    }

    if (getConfirmShown(pickerShown)) {
        readUserAccount(users)?.let { account ->
            SubscribeDialog(account, { appModel.statusChecker().refreshLicence() }) { hidePicker(pickerShown) }
        }
    }

    // A failed or missing status check gives null here, which keeps the status dialog hidden even
    // when its flag is set.
    val bsaLicenseStatus = readIndividualStatusResult(statusCheckResult)?.getOrNull()
    if (getPickerShown(noticeShown) && bsaLicenseStatus != null) {
        ItsaStatusDialog(readText(message), bsaLicenseStatus) { hideWarning(noticeShown) }
    }

    /* card contents */
    Column(Modifier.fillMaxSize()) {
        // indexOf gives -1 when the selected item is not in the list, so the index is clamped to 0
        // and the first tab is highlighted instead; the 0.9 weight leaves the rest of the row for
        // the menu buttons.
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.CenterVertically)  {
            /* The menu */
            PrimaryTabRow(selectedTabIndex = readAccountItems(listOfTabItems).indexOf(readAccountItem(tabItem)).coerceAtLeast(0), modifier = Modifier.weight(0.9f)) {
                TabRow(listOfTabItems, appModel, tabItem, activeAccount)
            }
            menuButtons(readActiveAccount(activeAccount), { showConfirm(dialogShown) }, { submitSelectedBusiness(activeAccount, appModel, noticeShown) }, { closeBusinessPanel(appModel) }, { showSheet(sheetShown) }, { showSelectionDialog(selectionShown) }) { onPanelDismissed(appModel) }
        }

        Card(modifier = Modifier.fillMaxSize().padding(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceDim,
            ),
        ) {
            TabsPanelContent(appModel, onSelectDataSource, onManageAccountDetails, message, property, ieReturns, onSelectIEReturn, selectTabItem, onManagePropertyDetails, itsa_props_cris, onSelectAllowAndAdjust, onTriggerAdjustableSummary, onCreateLossAndClaim, onSelectBSAdjustableSummary, it, tabItem, activeAccount, property_losses, business_ies, business_details, itsaFinalStatus, itsaObligations, warningShown, onSelectFinalObligation, itsaSubmissions, users, viewport, guiState, stopIterations, businessPanelShown, this)
        }
    }

    if (getSheetShown(businessPanelShown)) {
        val selectedBusiness = appModel.selectedBusiness().collectAsState()
        // Because this effect sits inside the branch, it runs again each time the business panel
        // is reopened, not just once per panel lifetime.
        LaunchedEffect(Unit) {
            appModel.loadSelectedBusiness()
        }
        // The dialog appears only once the selected business has loaded; until then the flag stays
        // set and nothing is drawn.
        getSelectedBusiness(selectedBusiness)?.let {
            BusinessDetailDialog(it) { hideFlagOnDismiss(businessPanelShown) }
        }
    }

    /* About dialog composable */
    if (readSwitchTwo(selectionShown)) {
        // This scope belongs to the About branch, so anything launched from the help action is
        // cancelled when the dialog closes and the branch leaves composition.
        val scope = rememberCoroutineScope()                                             /* Retrieve a CoroutineScope keyed to this composition */
        val launchHelpSource: () -> Unit = { launchActionInScope(scope, appModel); }
        val path = appModel.storage().path().parent
        AboutDialog(path, launchHelpSource) { hideSelection(selectionShown) }   // Display an about page
    }

    /* FPHeadersDialog composable */
    if (readSwitchThree(sheetShown)) {
        FPHeadersDialog(appModel) { hideSheet(sheetShown) }
    }
}
