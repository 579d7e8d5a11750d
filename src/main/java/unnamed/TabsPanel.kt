/*
 * Renders the app's main tab panel: a top row with a tab strip and a dropdown menu, and below it a
 * card whose body is drawn by TabsPanelContent. TabsPanel reads many model flows through
 * collectAsState, so each new value recomposes whatever reads it. It also keeps remembered Boolean
 * flags, and each flag gates one dialog: a callback sets the flag to true, and that dialog's
 * dismiss handler sets it back to false. A password dialog stays up for as long as the model's
 * prompt text is non-empty, and its buttons pass the typed password, or null, to
 * loadFileWithPassword. Most other top-level functions either read or write a single State value,
 * or forward a business summary to a callback or a model call, and some of them first check
 * canSubmit, stored data or a period start date.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import kotlin.Unit
import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.Tab
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import uk.co.norviria.pcmtd.data.TaxCalculations
import kotlin.collections.listOf
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch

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
    onSelectBSAdjustableSummary: (BusinessSummary, AdjustableSummaries.AdjustableSummary) -> Unit,        /* called when a business summary adjustable summary is selected */
    onSelectFinalObligation: (FinalDeclarationObligation) -> Unit                           /* called when a final declaration obligation is selected */
) {
    // collectAsState() with no initial value is the StateFlow overload, so each of these calls
    // starts from the flow's current value and not from a placeholder.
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
    // The summaries state sits in a local named it and is passed to TabsPanelContent by position.
    // Any lambda below that uses the implicit it sees its own parameter instead of this value.
    val it = appModel.itsaSummaries().collectAsState()
    val itsa_props_cris = appModel.itsaPropsCris().collectAsState()
    // These flags use plain remember, so they keep their value across recompositions but reset to
    // false when TabsPanel leaves composition.
    val selectionShown = remember { mutableStateOf(false) }
    val sheetShown = remember { mutableStateOf(false) }
    /* remember the list of tab items */
    val listOfTabItems = appModel.tabItems().collectAsState()
    /* remember the tab item selected */
    val tabItem = appModel.selectedTabItem().collectAsState()
    /* get the current viewport */
    val viewport = appModel.viewport().collectAsState()
    // The GUI state, the licence status result and the password prompt text are read here and
    // passed on, or used to gate the dialogs below.
    val guiState = appModel.guiState().collectAsState()
    // It holds a nullable Result, so a check that has not run yet (null) and a failed check are
    // both possible values.
    val statusCheckResult = appModel.statusChecker().statusCheckResult().collectAsState()
    // A non-empty prompt string means the model is waiting for a password. Its text is shown as
    // the file name in the password dialog.
    val passwordPromptState = appModel.prompts().passwordPrompt().collectAsState()
    // businessPanelShown is passed into TabsPanelContent, which opens the business detail dialog
    // by setting it. The block at the end of this function reads it.
    val businessPanelShown = remember { mutableStateOf(false) }
    // dialogShown gates AppAccountDialog, pickerShown gates SubscribeDialog, noticeShown gates
    // ItsaStatusDialog and warningShown gates CodingOutDialog.
    val dialogShown = remember { mutableStateOf(false) }
    val pickerShown = remember { mutableStateOf(false) }
    val noticeShown = remember { mutableStateOf(false) }
    val warningShown = remember { mutableStateOf(false) }

    // Keyed on Unit, this collector starts once when the panel enters composition and stays
    // suspended in collect until the panel leaves. Each request opens the subscription dialog, and
    // the emitted value itself is ignored.
    LaunchedEffect(Unit) {
        appModel.pickerRequests().collect { value ->
            picker(appModel, pickerShown)
        }
    }

    // warningShown is cleared through hideNotice. Every flag setter in this file just writes
    // state.value, so the flag that is cleared is whichever state is passed in.
    if (getWarningShown(warningShown)) {
        CodingOutDialog(appModel) { hideNotice(warningShown) }
    }
    // Starts at 0. Only TabsPanelContent changes it, through the selectTabItem lambda.
    val selectedItemIndex = remember { mutableIntStateOf(0) }
    // Writes the chosen index into selectedItemIndex, so readers of that state recompose.
    val selectTabItem: (Int) -> Unit = { value -> selectIndex(selectedItemIndex, value) }
        /* Select an item from a list */

    if (readStatusText(passwordPromptState).isNotEmpty()) {
        // This state is remembered inside the if, so it is dropped when the prompt text becomes
        // empty. A later prompt therefore starts again from "".
        val enteredPassword = remember { mutableStateOf<String>("") }
        val passwordPrompt = readStatusText(passwordPromptState)
        // The typed password is stored in enteredPassword and then read back, so
        // loadFileWithPassword receives exactly the submitted text.
        val okButtonHandler: (String) -> Unit = { value -> submitPassword(appModel, enteredPassword, passwordPromptState, value) }
        // Cancelling sends null instead of a password. Neither handler clears the prompt text
        // here, so the dialog only closes once the model empties that state.
        val cancelButtonHandler: () -> Unit = { cancelPassword(appModel, passwordPromptState) }
        // The dialog keeps its own draft text and passes it to okButtonHandler only on confirm.
        PasswordFileDialog(passwordPrompt, okButtonHandler, cancelButtonHandler)
    }

    /* Dialog composable types */

     if (getDialogShown(dialogShown)) {                    /* Display a dialog */
         // Nothing renders while there is no user session, even with the flag set. The dialog
         // appears as soon as a session arrives.
         readUserAccount(users)?.let { account ->
            AppAccountDialog(account, readActiveAccount(activeAccount), { onPanelClosed(appModel) }, { showPicker(pickerShown) }) { closeDialog(dialogShown) }
         }
    }

    // pickerShown is set by the picker request collector above or by the account dialog's
    // subscribe action. Dismissing clears it, and the licence refresh is left to the dialog.
    if (getConfirmShown(pickerShown)) {
        readUserAccount(users)?.let { account ->
            SubscribeDialog(account, { appModel.statusChecker().refreshLicence() }) { hidePicker(pickerShown) }
        }
    }

    // getOrNull turns both a null state and a failed Result into null.
    val bsaLicenseStatus = readIndividualStatusResult(statusCheckResult)?.getOrNull()
    // Both the flag and a successful status are required. If the check failed, the flag stays true
    // but no dialog is shown.
    if (getPickerShown(noticeShown) && bsaLicenseStatus != null) {
        // The model message is shown as text, and a null message becomes an empty string through
        // readText.
        ItsaStatusDialog(readText(message), bsaLicenseStatus) { hideWarning(noticeShown) }
    }

    /* card contents */
    Column(Modifier.fillMaxSize()) {
        // The tab strip takes weight 0.9 of this row, and the menu buttons get the remaining
        // width.
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.CenterVertically)  {
            /* The menu */
            PrimaryTabRow(selectedTabIndex = readAccountItems(listOfTabItems).indexOf(readAccountItem(tabItem)).coerceAtLeast(0), modifier = Modifier.weight(0.9f)) {
                // This resolves to the private TabRow composable below, which emits one tab per
                // section.
                TabRow(listOfTabItems, appModel, tabItem, activeAccount)
            }
            // By position: the account item sets dialogShown, the ITSA status item selects the
            // NINO and sets noticeShown, the authority item resets HMRC authority, the headers
            // item sets sheetShown, the about item sets selectionShown, and the last item closes
            // the panel.
            menuButtons(readActiveAccount(activeAccount), { showConfirm(dialogShown) }, { submitSelectedBusiness(activeAccount, appModel, noticeShown) }, { closeBusinessPanel(appModel) }, { showSheet(sheetShown) }, { showSelectionDialog(selectionShown) }) { onPanelDismissed(appModel) }
        }

        // The card fills the space left under the top row, with a 4 dp margin.
        Card(modifier = Modifier.fillMaxSize().padding(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceDim,
            ),
        ) {
            // Every argument is positional and must match TabsPanelContent's parameter order. this
            // is the Card's ColumnScope, so the content can use column modifiers such as weight.
            TabsPanelContent(appModel, onSelectDataSource, onManageAccountDetails, message, property, ieReturns, onSelectIEReturn, selectTabItem, onManagePropertyDetails, itsa_props_cris, onSelectAllowAndAdjust, onTriggerAdjustableSummary, onCreateLossAndClaim, onSelectBSAdjustableSummary, it, tabItem, activeAccount, property_losses, business_ies, business_details, itsaFinalStatus, itsaObligations, warningShown, onSelectFinalObligation, itsaSubmissions, users, viewport, guiState, selectedItemIndex, businessPanelShown, this)
        }
    }

    // The selected business is collected only while the dialog flag is set.
    if (getSheetShown(businessPanelShown)) {
        val selectedBusiness = appModel.selectedBusiness().collectAsState()
        // Because this effect sits inside the if, it runs again each time the dialog is opened,
        // and each run calls loadSelectedBusiness.
        LaunchedEffect(Unit) {
            appModel.loadSelectedBusiness()
        }
        // Inside this let, it is the loaded business, not the summaries state declared above.
        // Nothing is shown until the model has emitted a non-null business.
        getSelectedBusiness(selectedBusiness)?.let {
            // Dismissing clears businessPanelShown through hideFlagOnDismiss.
            BusinessDetailDialog(it) { hideFlagOnDismiss(businessPanelShown) }
        }
    }

    /* About dialog composable */
    if (readSelectionShown(selectionShown)) {
        // This scope is cancelled when the about dialog leaves composition, and that also cancels
        // any zip job it has started.
        val scope = rememberCoroutineScope()                                             /* Retrieve a CoroutineScope keyed to this composition */
        // Each click starts a new coroutine that zips the app data folder, so repeated clicks can
        // run more than one at a time.
        val launchHelpSource: () -> Unit = { launchActionInScope(scope, appModel); }
        // The parent of the storage location is what the about dialog shows as the path.
        val path = appModel.storage().parent
        AboutDialog(path, launchHelpSource) { hideSelection(selectionShown) }   // Display an about page
    }

    /* FPHeadersDialog composable */
    if (readSheetShown(sheetShown)) {
        // Opened by the menu's headers item through showSheet, and closed through hideSheet.
        FPHeadersDialog(appModel) { hideSheet(sheetShown) }
    }
}

/**
 * The menu's open or closed state is local to this composable. Each dropdown item closes the menu
 * before it runs its action.
 */
@Composable
internal fun menuButtons(
    activeAccount: ActiveAccount?,
    onShowAppAccount: () -> Unit,
    onShowItsaStatus: () -> Unit,
    onResetHMRCAuthority: () -> Unit,
    onShowFPHeaderResults: () -> Unit,
    onAboutClick: () -> Unit = {},
    onLogout: () -> Unit,
) {
    // var is never reassigned here. Only the value of the remembered state changes.
    var menuShown = remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The icon only opens the menu. Closing it is left to the dismiss handler and to the
        // items.
        IconButton(onClick = {
                showFlagTrue(menuShown)
            }) {
            Icon(Icons.Default.Menu, contentDescription = null)
        }
        // menuDropdownItems takes its actions by position under other names. So the account action
        // is the first item, the ITSA status action is the item shown only for a non-blank NINO,
        // and logout is the last item.
        DropdownMenu(
            expanded = getBannerShown(menuShown),
            onDismissRequest = {
                showFlagFalse(menuShown)
            }) {
            // Dropdown content
            menuDropdownItems(
                onShowAppAccount, activeAccount, onShowItsaStatus,
                onResetHMRCAuthority, onShowFPHeaderResults, onAboutClick, onLogout, menuShown
            )
        }
    }
}

/**
 * The confirm button sends the draft text to onSave. Both the cancel button and a tap outside call
 * onDismiss, and neither one closes the dialog by itself.
 */
@Composable
internal fun PasswordFileDialog (
    fileName: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit)
{
    // The draft is remembered per dialog instance, and confirm stays disabled while it is blank.
    val passwordText = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            confirmPasswordButton(onSave, passwordText)
        },
        dismissButton = {
            cancelButton(onDismiss)
        },
        title = { Text("Password") },
        text = {
            passwordFileDialogContent(fileName, passwordText)
    })
}

/**
 * Maps the loading stage to a status line shown next to a spinner. Any stage not listed prints its
 * own name in the fallback text.
 */
@Composable
fun LoadingScreen(loadingState: InvitationService.ActionChoice) {
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      CircularProgressIndicator()
      // This spacer keeps the text 48 dp to the right of the spinner.
      Spacer(modifier = Modifier.width(48.dp))
      // The else branch covers every other ActionChoice value, so new stages still render.
      when (loadingState) {
        InvitationService.ActionChoice.START_UP -> statusText("Account loading...")
        InvitationService.ActionChoice.WAITING_DETAILS -> statusText("Waiting for business details...")
        InvitationService.ActionChoice.LOADING -> statusText("Fetching business data...")
        else -> statusText("Unknown loading state $loadingState...")
      }
    }
  }
}

/**
 * Shows the user's profile in a fixed 700 by 500 dp app dialog. The title uses safeEmail rather
 * than any other address field.
 */
@Composable
fun AppAccountDialog(
  user: AccountSession,
  activeAccount: ActiveAccount?,
  onLogout: () -> Unit,
  onSubscribe: () -> Unit,
  onDismiss: () -> Unit
) {
  // The account card receives the subscribe and logout callbacks unchanged, and dismissing is
  // handled by showAppDialog's onDismiss.
  showAppDialog(
    title = "Account Profile for ${user.safeEmail}",
    onDismiss = onDismiss,
    width = 700.dp,
    height = 500.dp
  ) {
    AccountDialogCard(user, activeAccount, onSubscribe, onLogout)
  }
}

/**
 * The checks run in order: no user or NOT_LICENSED gives the generic text, EARLIER_TAX_YEAR names
 * the plan's tax year against year, and every other status falls through to the NI number limit
 * message.
 */
internal fun subscriptionMessage(status: LicenceStatus, user: AccountSession?, year: String):
  String {
  // The null user check comes first, so the later lines can read user fields without a null check.
  if (user == null || status == LicenceStatus.NOT_LICENSED) return "You need a current subscription to file for quarter 4."
  if (status == LicenceStatus.EARLIER_TAX_YEAR)
    return "Your ${user.licenceType} plan is for ${user.taxYear}. You need a subscription to file for $year quarter 4."
  // The s is added only when limit is above 1. For example, limit 2 with 3 usages reads "covers 2
  // NI numbers but 3 have been used", while limit 1 reads "1 NI number".
  val limit = user.ninoLimit
  return "Your ${user.licenceType} plan covers $limit NI number${if (limit > 1) "s" else ""} but ${user.ninoUsages.size} have been used in the last 40 days. Please upgrade to file for quarter 4."
}

/**
 * Each get or set helper from here on only reads or writes the value. The flag in the name is not
 * checked, and TabsPanel passes other flags to them, such as getPickerShown(noticeShown).
 */
private fun getSheetShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfirmShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setPickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setWarningShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getWarningShown(state: MutableState<Boolean>): Boolean = state.value

private fun setNoticeShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * MutableIntState stores a primitive int, so reading intValue avoids boxing.
 */
private fun getSelectedIndex(state: MutableIntState): Int = state.intValue

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getSearchText(state: MutableState<String>): String = state.value

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This returns null until the model has loaded a selected business.
 */
private fun getSelectedBusiness(state: State<BusinessDetailExtended?>): BusinessDetailExtended? = state.value

private fun getBannerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setBannerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDraftText(state: MutableState<String>): String = state.value

private fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun hideNotice(state: MutableState<Boolean>) {
    setNoticeShown(state, false)
}

private fun selectIndex(state: MutableIntState, n: Int) {
    setSelectedIndex(state, n)
}

/**
 * The value is written to searchState and read straight back, so the model receives the submitted
 * text.
 */
private fun submitPassword(appModel: InvitationService, searchState: MutableState<String>, searchText: State<String>, value: String) {
    setSearchText(searchState, value)
    appModel.loadFileWithPassword(getSearchText(searchState))
}

/**
 * null tells the model that no password was given.
 */
private fun cancelPassword(appModel: InvitationService, moved: State<String>) {
    appModel.loadFileWithPassword(null)
}

/**
 * Forwards to closePanel, the same call the logout actions use.
 */
private fun onSubmitRequested(appModel: InvitationService) {
    appModel.closePanel()
}

private fun showPicker(state: MutableState<Boolean>) {
    setPickerShown(state, true)
}

private fun hideConfirm(state: MutableState<Boolean>) {
    setConfirmShown(state, false)
}

private fun hidePicker(state: MutableState<Boolean>) {
    setPickerShown(state, false)
}

private fun hideWarning(state: MutableState<Boolean>) {
    setWarningShown(state, false)
}

/**
 * onTabSelected, onTabClicked and onTabReselected each just call selectTab with the section.
 */
private fun onTabSelected(appModel: InvitationService, summary: NavSection) {
    appModel.selectTab(summary)
}

@Composable
private fun LeadingTabTitle(summary: NavSection, active: State<ActiveAccount?>) {
    // A null active account leads to the tab's own label.
    val account = readActiveAccount(active)
    // Falls back to the tab's own label when the account has no usable display name
    val title = account?.displayName.orEmpty().ifBlank { summary.label }
    Text(
        text = title,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun onTabClicked(appModel: InvitationService, summary: NavSection) {
    appModel.selectTab(summary)
}

@Composable
private fun TabText(summary: NavSection) {
    Text(
        text = summary.label,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun TabRow(
    items: State<List<NavSection>>,
    appModel: InvitationService,
    selected: State<NavSection>,
    active: State<ActiveAccount?>
) {
    // Tabs appear in list order. Only HomeTab gets the leading icon and the account-based
    // title, and every other section shows its plain label.
    readAccountItems(items).forEach { summary ->
        if (summary == NavSection.HomeTab) {
            // Only the home tab gets the account icon. Its selected state compares the section
            // with the model's current selection.
            LeadingIconTab(
                selected = summary == readAccountItem(selected),
                onClick = { onTabSelected(appModel, summary) },
                text = { LeadingTabTitle(summary, active) },
                icon = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
            )
        } else {
            // The other tabs show their label in the same 20 sp bold style as the home tab title.
            Tab(
                selected = summary == readAccountItem(selected),
                onClick = { onTabClicked(appModel, summary) },
                text = { TabText(summary) }
            )
        }
    }
}

/**
 * In TabsPanel this is given dialogShown, so it opens the account dialog.
 */
private fun showConfirm(state: MutableState<Boolean>) {
    setConfirmShown(state, true)
}

/**
 * With no active account or no NINO, nothing happens and the status dialog stays closed.
 */
private fun submitSelectedBusiness(active: State<ActiveAccount?>, appModel: InvitationService, warningShown: MutableState<Boolean>) {
    val selected = readActiveAccount(active)
    val selectedNino = selected?.nino
    if (selectedNino != null) {
        // The NINO is handed to the model before the flag is set. The dialog still waits until the
        // status result succeeds before it renders.
        appModel.selectNino(selectedNino)
        setWarningShown(warningShown, true)
    }
}

/**
 * Despite the name, this only calls resetHmrcAuthority.
 */
private fun closeBusinessPanel(appModel: InvitationService) {
    appModel.resetHmrcAuthority()
}

private fun showSheet(state: MutableState<Boolean>) {
    writeSheetShown(state, true)
}

private fun showSelectionDialog(state: MutableState<Boolean>) {
    writeSelectionShown(state, true)
}

internal fun onPanelDismissed(appModel: InvitationService) {
    appModel.closePanel()
}

internal fun onTabReselected(appModel: InvitationService, summary: NavSection) {
    appModel.selectTab(summary)
}

internal fun reloadDataSource(appModel: InvitationService) {
    appModel.reloadData()
}

/**
 * The query string is stored as the active tax year without any check here.
 */
internal fun selectNewTaxYear(appModel: InvitationService, query: String) {
    appModel.settingsRepository.setActiveTaxYear(query)
}

/**
 * Logout here only writes an empty agent name to settings.
 */
internal fun logoutAgent(appModel: InvitationService) {
    appModel.settingsRepository.setAgentName("")
}

internal fun refreshSelfAssessmentAccount(appModel: InvitationService) {
    appModel.refreshSaAccount()
}

internal fun showNotice(state: MutableState<Boolean>) {
    setNoticeShown(state, true)
}

/**
 * The model is sent only the single status detail itsa.
 */
internal fun submitItsaStatus(appModel: InvitationService, nino: State<String>, businessId: State<String>, itsa: IndividualItsaStatus.StatusDetail) {
    val statuses = IndividualItsaStatus(
        listOf(
            IndividualItsaStatus.ItsaStatusElement(
                "",
                listOf(itsa)
            )
        )
    )
    appModel.submitItsaStatus(itsa)
}

internal fun onOptionSelected(appModel: InvitationService, detail: CreateBusinessDetailsInput) {
    appModel.selectOption(detail)
}

internal fun deleteAllTestData(appModel: InvitationService) {
    appModel.deleteTestData()
}

/**
 * account must not be empty, because account[0] throws on an empty list. Only the first return's
 * period start is compared with the current time.
 */
internal fun checkPeriodChange(account: List<IEReturnDetail>, appModel: InvitationService, periodsDialogShown: MutableState<Boolean>) {
    if (DateFormatter.toMillis(account[0].periodStartIso) > System.currentTimeMillis()) {
        appModel.showMessage("You cannot change accounting periods until the new tax year has started.")
    } else {
        // The period dialog opens only when that first period has already started.
        writeSwitch(periodsDialogShown, true)
    }
}

/**
 * The start date check applies only while the model is not ready. After that, the return is opened
 * only if it is fulfilled or the model allows submission, and otherwise nothing happens.
 */
internal fun prepareReturn(appModel: InvitationService, uiState: Function1<IEReturnKey, Unit>, returnDetail: BusinessSummary, nino: IEReturnDetail) {
    if (!appModel.isReady()) {
        // For example, if the model is not ready and the period starts tomorrow, the message is
        // shown and the method returns before the fulfilment check.
        if (DateFormatter.toMillis(nino.periodStartIso) > System.currentTimeMillis()) {
            appModel.showMessage("You cannot prepare the return before the period has started.")
            return
        }
    }
    if (nino.isFulfilled() || appModel.canSubmit()) {
        // The key pairs the business id with the return's quarter, and the caller's handler opens
        // that return.
        uiState.invoke(IEReturnKey(
            returnDetail.businessId,
            nino.quarter
        ))
    }
}

internal fun selectBusiness(uiState: Function1<String, Unit>, it: BusinessSummary) {
    uiState.invoke(it.businessId)
}

/**
 * The flag follows whether a business is present: true for any non-null detail and false for null.
 */
internal fun updateHasBusiness(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

/**
 * The callback runs only if property allowances exist or the model can submit, and otherwise the
 * click is ignored.
 */
internal fun confirmBusiness(appModel: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, enableSubmit: State<PropertyAllowances?>) {
    if (readPropertyAllowances(enableSubmit) != null || appModel.canSubmit()) {
        nino.invoke(businessId)
    }
}

internal fun onSummaryPicked(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

internal fun onSummaryClicked(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

/**
 * The log message is built lazily by the lambda and includes the calculation id.
 */
internal fun selectAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary) {
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

/**
 * onSummaryTagged, onSummaryRenamed and onSummaryNoted call tagSummary, whereas onSummaryRemarked
 * calls noteSummary.
 */
internal fun onSummaryTagged(appModel: InvitationService, businessId: BusinessSummary, label: String) {
    appModel.tagSummary(businessId, label)
}

internal fun refreshHasBusiness(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

/**
 * This is the same gate as confirmBusiness, but it checks the stored UK property annual data.
 */
internal fun confirmBusinessSelection(appModel: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, hasBusiness: State<UkPropertyAnnualData?>) {
    if (readUkPropertyAnnualData(hasBusiness) != null || appModel.canSubmit()) {
        nino.invoke(businessId)
    }
}

internal fun onSummaryReviewed(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

internal fun onSummaryConfirmed(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

internal fun chooseAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary) {
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

internal fun onSummaryRenamed(appModel: InvitationService, businessId: BusinessSummary, label: String) {
    appModel.tagSummary(businessId, label)
}

internal fun markBusinessPresent(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

/**
 * This is the same gate again, checking the annual allowances and adjustments.
 */
internal fun confirmBusinessPick(appModel: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, saveReturn: State<AnnualAllowAndAdjust?>) {
    if (readAnnualAllowAndAdjust(saveReturn) != null || appModel.canSubmit()) {
        nino.invoke(businessId)
    }
}

internal fun onSummaryExpanded(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

internal fun onSummaryDeleted(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

internal fun pickAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary) {
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

internal fun onSummaryNoted(appModel: InvitationService, businessId: BusinessSummary, label: String) {
    appModel.tagSummary(businessId, label)
}

/**
 * The business summary and the new periods go to the model together.
 */
internal fun onPeriodsChanged(appModel: InvitationService, nino: BusinessSummary, period: PeriodsOfAccount) {
    appModel.updatePeriods(nino, period)
}

internal fun onSummaryRemarked(appModel: InvitationService, businessId: BusinessSummary, label: String) {
    appModel.noteSummary(businessId, label)
}

/**
 * A null label is ignored, so a cancelled edit does not rename the business.
 */
internal fun onBusinessLabelChanged(appModel: InvitationService, active: BusinessDetailExtended, it: String?) {
    if (it != null) {
        appModel.renameBusiness(active.businessDetail, it)
    }
}

internal fun hideSelectionDialog(state: MutableState<Boolean>) {
    writeSwitch(state, false)
}

/**
 * TabsPanel uses this to close the business detail dialog.
 */
private fun hideFlagOnDismiss(
    flagState: MutableState<Boolean>
) {
    setDialogShown(flagState, false)
}

/**
 * The zip runs in the given scope, so it stops if that scope is cancelled first.
 */
private fun launchActionInScope(
    scope: kotlinx.coroutines.CoroutineScope,
    invitationService: InvitationService
) {
    scope.launch {
        invitationService.zipAppDataFolder()
    }
}

private fun hideFlagE(
    flagState: MutableState<Boolean>
) {
    writeSelectionShown(flagState, false)
}

private fun hideFlagF(
    flagState: MutableState<Boolean>
) {
    writeSheetShown(flagState, false)
}

// Re-runs the panel when its scope is recomposed
@Composable
private fun menuButtonsWrapper(
    invitationService: InvitationService,
    onShowFileChooser: () -> Unit,
    onLoadFile: (String) -> Unit,
    onNewInvitation: () -> Unit,
    onLoadJsonString: (IEReturnKey) -> Unit,
    onGetInvitationFromEmail: (BusinessSummary) -> Unit,
    onScanQr: (BusinessSummary) -> Unit,
    onScanZBar: (BusinessSummary) -> Unit,
    onEditBusinessSummary: (BusinessSummary, AdjustableSummaries.AdjustableSummary) -> Unit,
    onReset: (FinalDeclarationObligation) -> Unit
) {
    // Arguments are passed by position, so onShowFileChooser becomes onSelectDataSource,
    // onLoadFile becomes onManagePropertyDetails, and so on down to onReset becoming
    // onSelectFinalObligation.
    TabsPanel(
        invitationService,
        onShowFileChooser,
        onLoadFile,
        onNewInvitation,
        onLoadJsonString,
        onGetInvitationFromEmail,
        onScanQr,
        onScanZBar,
        onEditBusinessSummary,
        onReset
    )
}

private fun noOp() {
}

/**
 * This and the next helper open and close the menu through setBannerShown.
 */
private fun showFlagOnClick(
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, true)
}

private fun hideFlagOnDismissPasswordDialog(
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
}

/**
 * The menu is closed before the action runs. If it were not, the dropdown would stay expanded
 * behind any dialog that the action opens.
 */
private fun dismissAndRunFirst(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
    onClick()
}

private fun dismissAndRunSecond(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
    onClick()
}

private fun dismissAndRunThird(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
    onClick()
}

private fun dismissAndRunFourth(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
    onClick()
}

private fun dismissAndRunFifth(
    onClick: () -> Unit,
    flagState: MutableState<Boolean>
) {
    setBannerShown(flagState, false)
    onClick()
}

/**
 * The items appear in parameter order. Each one closes the menu through one of the dismissAndRun
 * helpers, and these all behave the same.
 */
@Composable
private fun menuDropdownItems(
    onShowFileChooser: () -> Unit,
    activeAccount: ActiveAccount?,
    onGetInvitationFromEmail: () -> Unit,
    onLoadFile: () -> Unit,
    onValidateFp: () -> Unit,
    onShowJsonDialog: () -> Unit,
    onLoadJsonString: () -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = TabsPanelSingletons.showFileChooserText(),
        onClick = { dismissAndRunFirst(onShowFileChooser, menuExpanded) }
    )
    // Only offered when the account has a non-blank NINO
    activeAccount?.nino?.takeIf { it.isNotBlank() }?.let {
        DropdownMenuItem(
            text = TabsPanelSingletons.invitationFromEmailText(),
            onClick = { dismissAndRunSecond(onGetInvitationFromEmail, menuExpanded) }
        )
    }
    DropdownMenuItem(
        text = TabsPanelSingletons.loadFileText(),
        onClick = { dismissAndRunThird(onLoadFile, menuExpanded) }
    )
    // This item uses the same dismiss helper as the item above it, which is fine because every
    // dismissAndRun helper does the same thing.
    DropdownMenuItem(
        text = TabsPanelSingletons.validateFpText(),
        onClick = { dismissAndRunThird(onValidateFp, menuExpanded) }
    )
    DropdownMenuItem(
        text = TabsPanelSingletons.jsonDialogText(),
        onClick = { dismissAndRunFourth(onShowJsonDialog, menuExpanded) }
    )
    DropdownMenuItem(
        text = TabsPanelSingletons.loadJsonStringText(),
        onClick = { dismissAndRunFifth(onLoadJsonString, menuExpanded) }
    )
}

/**
 * Arguments map to menuButtons by position: onShowFileChooser is the account action, and so on,
 * with onScanQr ending up as logout.
 */
@Composable
private fun menuDropdownItemsWrapper(
    activeAccount: ActiveAccount?,
    onShowFileChooser: () -> Unit,
    onLoadFile: () -> Unit,
    onNewInvitation: () -> Unit,
    onLoadJsonString: () -> Unit,
    onGetInvitationFromEmail: () -> Unit,
    onScanQr: () -> Unit
) {
    menuButtons(
        activeAccount,
        onShowFileChooser,
        onLoadFile,
        onNewInvitation,
        onLoadJsonString,
        onGetInvitationFromEmail,
        onScanQr
    )
}

private fun invokeWithPasswordText(
    onPasswordEntered: (String) -> Unit,
    passwordText: MutableState<String>
) {
    // The current draft text is read at click time, not at composition time.
    onPasswordEntered(getDraftText(passwordText))
}

@Composable
private fun confirmPasswordButton(
    onPasswordEntered: (String) -> Unit,
    passwordText: MutableState<String>
) {
    // A blank or whitespace-only draft keeps the button disabled.
    Button(
        onClick = { invokeWithPasswordText(onPasswordEntered, passwordText) },
        enabled = getDraftText(passwordText).isNotBlank(),
        content = TabsPanelSingletons.confirmButtonContent()
    )
}

@Composable
private fun passwordFileDialogWrapper(
    filePath: String,
    onPasswordEntered: (String) -> Unit,
    onCancel: () -> Unit
) {
    PasswordFileDialog(filePath, onPasswordEntered, onCancel)
}

@Composable
private fun cancelButton(onCancel: () -> Unit) {
    // Cancel calls onCancel directly without touching the draft text.
    TextButton(
        onClick = onCancel,
        content = TabsPanelSingletons.cancelButtonContent()
    )
}

private fun updatePasswordText(
    passwordText: MutableState<String>,
    value: String
) {
    setDraftText(passwordText, value)
}

@Composable
private fun passwordFileDialogContent(
    filePath: String,
    passwordText: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // filePath is the prompt text from TabsPanel, placed as is into this sentence.
        Text("The file $filePath is encrypted. Please enter the password:")
        Spacer(modifier = Modifier.height(8.dp))
        // The field is masked and single-line, and every keystroke updates the shared draft that
        // the confirm button reads.
        OutlinedTextField(
            value = getDraftText(passwordText),
            onValueChange = { updatePasswordText(passwordText, it) },
            modifier = Modifier.fillMaxWidth(),
            label = TabsPanelSingletons.passwordLabel(),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
    }
}

@Composable
private fun actionChoiceWrapper(actionChoice: InvitationService.ActionChoice) {
    LoadingScreen(actionChoice)
}

@Composable
private fun subscribeButtonLabel(
    hasSubscription: Boolean,
    row: RowScope
) {
    // The label depends only on hasSubscription.
    Text(
        text = if (hasSubscription) "Upgrade or renew" else "Subscribe"
    )
}

// State reads and writes of the panel's flags, and the small actions its dialogs call.
private fun readStatusText(state: State<String>): String = state.value
/**
 * A null message is shown as empty text.
 */
private fun readText(state: State<String?>): String = state.value.orEmpty()
private fun readAccountItems(state: State<List<NavSection>>): List<NavSection> = state.value
private fun readAccountItem(state: State<NavSection>): NavSection = state.value
/**
 * These readers return the state's current value, so calling them during composition makes that
 * composable recompose when the value changes.
 */
private fun readActiveAccount(state: State<ActiveAccount?>): ActiveAccount? = state.value
private fun readUserAccount(state: State<AccountSession?>): AccountSession? = state.value
private fun readIndividualStatusResult(state: State<Result<IndividualItsaStatus>?>): Result<IndividualItsaStatus>? = state.value
private fun readPropertyAllowances(state: State<PropertyAllowances?>): PropertyAllowances? = state.value
private fun readUkPropertyAnnualData(state: State<UkPropertyAnnualData?>): UkPropertyAnnualData? = state.value
private fun readAnnualAllowAndAdjust(state: State<AnnualAllowAndAdjust?>): AnnualAllowAndAdjust? = state.value
private fun readSelectionShown(state: MutableState<Boolean>): Boolean = state.value
private fun readSheetShown(state: MutableState<Boolean>): Boolean = state.value
/**
 * writeSwitch, writeSelectionShown and writeSheetShown all set the given flag and differ only in
 * name.
 */
private fun writeSwitch(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSelectionShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSheetShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun hideSelection(state: MutableState<Boolean>) = writeSelectionShown(state, false)
private fun hideSheet(state: MutableState<Boolean>) = writeSheetShown(state, false)
private fun showFlagTrue(state: MutableState<Boolean>) = setBannerShown(state, true)
private fun showFlagFalse(state: MutableState<Boolean>) = setBannerShown(state, false)
private fun closeDialog(state: MutableState<Boolean>) = setDialogShown(state, false)
/** A submission the licence does not cover: the subscription dialog opens. */
private fun picker(appModel: InvitationService, state: MutableState<Boolean>) = setPickerShown(state, true)
/**
 * This closes the panel in the model, and the account dialog uses it as its logout action.
 */
private fun onPanelClosed(appModel: InvitationService) = appModel.closePanel()

/**
 * This is a plain Text used for the loading stage line.
 */
@Composable
private fun statusText(text: String) = Text(text)
