package unnamed

import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import kotlin.collections.listOf

private fun getSheetShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerShown(state: MutableState<Boolean>, value: Boolean) {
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

private fun getSelectedIndex(state: MutableIntState): Int = state.intValue

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getSearchText(state: MutableState<String>): String = state.value

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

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
 * The new value is stored before the search runs, so the search uses the submitted text rather
 * than the previous state.
 */
private fun onSearchSubmitted(ji: InvitationService, searchState: MutableState<String>, searchText: State<String>, value: String) {
    setSearchText(searchState, value)
    ji.searchService.search(
        readStatusText(searchText),
        getSearchText(searchState)
    )
}

private fun submitDraft(ji: InvitationService, moved: State<String>) {
    ji.searchService.search(readStatusText(moved))
}

private fun onSubmitRequested(ji: InvitationService) {
    ji.closePanel()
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

private fun onTabSelected(ji: InvitationService, summary: NavSection) {
    ji.selectTab(summary)
}

@Composable
private fun LeadingTabTitle(summary: NavSection, active: State<ActiveAccount?>) {
    val account = readActiveAccount(active)
    // Falls back to the tab's own label when the account has no usable display name
    val title = account?.displayName.orEmpty().ifBlank { summary.label }
    Text(
        text = title,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun onTabClicked(ji: InvitationService, summary: NavSection) {
    ji.selectTab(summary)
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
    ji: InvitationService,
    selected: State<NavSection>,
    active: State<ActiveAccount?>
) {
    // Tabs appear in list order. Only SummaryTab gets the leading icon and the account-based
    // title, and every other section shows its plain label.
    readAccountItems(items).forEach { summary ->
        if (summary == NavSection.SummaryTab) {
            LeadingIconTab(
                selected = summary == readAccountItem(selected),
                onClick = { onTabSelected(ji, summary) },
                text = { LeadingTabTitle(summary, active) },
                icon = TabsComposables.tabIcon.getIcon(),
            )
        } else {
            Tab(
                selected = summary == readAccountItem(selected),
                onClick = { onTabClicked(ji, summary) },
                text = { TabText(summary) }
            )
        }
    }
}

private fun showConfirm(state: MutableState<Boolean>) {
    setConfirmShown(state, true)
}

/**
 * Does nothing when there is no active account or it has no nino. The warning is shown only after
 * a nino has been selected.
 */
private fun submitSelectedBusiness(active: State<ActiveAccount?>, ji: InvitationService, warningShown: MutableState<Boolean>) {
    val selected = readActiveAccount(active)
    val selectedNino = selected?.nino
    if (selectedNino != null) {
        ji.selectNino(selectedNino)
        setWarningShown(warningShown, true)
    }
}

private fun closeBusinessPanel(ji: InvitationService) {
    ji.returnService.refresh()
}

private fun showSheet(state: MutableState<Boolean>) {
    writeSwitchThree(state, true)
}

private fun showSelectionDialog(state: MutableState<Boolean>) {
    writeSwitchTwo(state, true)
}

private fun onPanelDismissed(ji: InvitationService) {
    ji.closePanel()
}

private fun onTabReselected(ji: InvitationService, summary: NavSection) {
    ji.selectTab(summary)
}

private fun onAdjustRequested(ji: InvitationService) {
    ji.requestAdjust()
}

private fun onQueryChanged(ji: InvitationService, query: String) {
    ji.applyQuery(query)
}

private fun clearQuery(ji: InvitationService) {
    ji.updateQuery("")
}

private fun onResetRequested(ji: InvitationService) {
    ji.resetAll()
}

private fun showNotice(state: MutableState<Boolean>) {
    setNoticeShown(state, true)
}

private fun submitItsaStatus(ji: InvitationService, nino: State<String>, businessId: State<String>, itsa: IndividualItsaStatus.StatusDetail) {
    // Wraps the single status detail in a one-item list inside a single element. Exactly one
    // status is sent per call.
    val statuses = IndividualItsaStatus(
        listOf(
            IndividualItsaStatus.ItsaStatusElement(
                "",
                listOf(itsa)
            )
        )
    )
    ji.returnService.submit(readText(nino), readLabel(businessId), statuses)
}

private fun onOptionSelected(ji: InvitationService, detail: CreateBusinessDetailsInput) {
    ji.selectOption(detail)
}

private fun onPeriodsChanged2(ji: InvitationService) {
    ji.onPeriodsReset()
}

private fun checkPeriodChange(account: List<IEReturnDetail>, ji: InvitationService, periodsDialogShown: MutableState<Boolean>) {
    // account must be non-empty: reading the first element throws on an empty list. While that
    // first period starts after the current time, a message is shown and the periods dialog stays
    // closed.
    if (DateFormatter.isoToMillis(account[0].periodStartIso) > System.currentTimeMillis()) {
        ji.showMessage("You cannot change accounting periods until the new tax year has started.")
    } else {
        writeSwitch(periodsDialogShown, true)
    }
}

private fun prepareReturn(ji: InvitationService, uiState: Function1<IEReturnKey, Unit>, returnDetail: BusinessSummary, nino: IEReturnDetail) {
    // The start-date check applies only while the service is not ready. When it is ready, a period
    // that has not started yet can still reach the step below.
    if (!ji.isReady()) {
        // Both sides are epoch milliseconds, so the message appears only when the start is
        // strictly later than the current time.
        if (DateFormatter.isoToMillis(nino.periodStartIso) > System.currentTimeMillis()) {
            ji.showMessage("You cannot prepare the return before the period has started.")
            return
        }
    }
    // The callback runs only for a fulfilled period or when submission is allowed. Otherwise the
    // call returns without any message.
    if (nino.isFulfilled || ji.canSubmit()) {
        uiState.invoke(IEReturnKey(
            returnDetail.businessId,
            nino.quarter
        ))
    }
}

private fun selectBusiness(uiState: Function1<String, Unit>, it: BusinessSummary) {
    uiState.invoke(it.businessId)
}

/**
 * The dialog flag follows whether a business is present. A null business hides the dialog as well
 * as preventing it from opening.
 */
private fun updateHasBusiness(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

private fun confirmBusiness(ji: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, enableSubmit: State<AccountUiState?>) {
    // The callback runs when the UI state has loaded or when submission is allowed. If neither
    // holds, the pick is ignored.
    if (readAccountUiState(enableSubmit) != null || ji.canSubmit()) {
        nino.invoke(businessId)
    }
}

private fun onSummaryPicked(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun onSummaryClicked(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun selectAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary?, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary?) {
    // adjustableSummary may be null, in which case the log shows null for the id. The callback
    // still receives the null.
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

private fun onSummaryTagged(ji: InvitationService, businessId: BusinessSummary, label: String) {
    ji.tagSummary(businessId, label)
}

/**
 * Same rule as updateHasBusiness: the dialog is open exactly when a business is present.
 */
private fun refreshHasBusiness(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

private fun confirmBusinessSelection(ji: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, hasBusiness: State<TaxCalculations?>) {
    // Same gate as the other confirm helpers, but here loaded tax calculations allow the callback.
    if (readTaxCalculations2(hasBusiness) != null || ji.canSubmit()) {
        nino.invoke(businessId)
    }
}

private fun onSummaryReviewed(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun onSummaryConfirmed(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun chooseAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary?, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary?) {
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

private fun onSummaryRenamed(ji: InvitationService, businessId: BusinessSummary, label: String) {
    ji.tagSummary(businessId, label)
}

/**
 * Same rule again: a null business closes the dialog.
 */
private fun markBusinessPresent(active: BusinessDetailExtended?, dialogShown: MutableState<Boolean>) {
    setDialogShown(dialogShown, active != null)
}

private fun confirmBusinessPick(ji: InvitationService, nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary, saveReturn: State<ReturnsUiState?>) {
    // Same gate again, this time using the returns UI state.
    if (readReturnsUiState2(saveReturn) != null || ji.canSubmit()) {
        nino.invoke(businessId)
    }
}

private fun onSummaryExpanded(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun onSummaryDeleted(nino: Function1<BusinessSummary, Unit>, businessId: BusinessSummary) {
    nino.invoke(businessId)
}

private fun pickAdjustableSummary(nino: Function2<BusinessSummary, AdjustableSummaries.AdjustableSummary?, Unit>, businessId: BusinessSummary, adjustableSummary: AdjustableSummaries.AdjustableSummary?) {
    Log.i { "Selected BS Adjustable Summary with cid ${adjustableSummary?.calculationId}" }
    nino.invoke(businessId, adjustableSummary)
}

private fun onSummaryNoted(ji: InvitationService, businessId: BusinessSummary, label: String) {
    ji.tagSummary(businessId, label)
}

private fun onPeriodsChanged(ji: InvitationService, nino: BusinessSummary, period: PeriodsOfAccount) {
    ji.updatePeriods(nino, period)
}

private fun onSummaryRemarked(ji: InvitationService, businessId: BusinessSummary, label: String) {
    ji.noteSummary(businessId, label)
}

private fun onBusinessLabelChanged(ji: InvitationService, active: BusinessDetailExtended, it: String?) {
    // A null label leaves the business name unchanged.
    if (it != null) {
        ji.renameBusiness(active.businessDetail, it)
    }
}

private fun hideSelectionDialog(state: MutableState<Boolean>) {
    writeSwitch(state, false)
}
