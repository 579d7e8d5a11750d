/*
 * Picks the body of a tabbed Compose screen from the current navigation section and builds the
 * account card shown in a dialog. Each branch reads values from the `State` holders passed in by
 * the caller. Each branch also wraps `AppModel` operations into the callbacks its panel needs. A
 * business section, or no section at all, first waits for loading to reach `LOADED` or `FAILED`.
 * It then reads the selected business from `AppModel` flows and sends it to a foreign-property,
 * UK-property or self-employed panel by business type. A quarters dialog can be drawn over that
 * panel. The small functions at the end only forward to other helpers or read a state value.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.FilePair
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.TaxCalculations
import uk.co.norviria.pcmtd.data.VatAccountState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant

/**
 * Draws exactly one branch, chosen by `tabState.value`. Reading the various `.value` properties
 * here means any change to them recomposes only the branch in use.
 */
@Composable
internal fun TabsPanelContent(
    appModel: AppModel,
    onMenuSettings: () -> Unit,
    onSignOut: () -> Unit,
    itsaStatusState: State<String?>,
    labelState: State<String>,
    loadingState: State<InvitationService.ActionChoice>,
    onReturnSelected: (IEReturnKey) -> Unit,
    onBusinessEvent: (Int) -> Unit,
    onShowBusiness: (String) -> Unit,
    foreignPropertyState: State<PropertyAllowances?>,
    onAnnualSubmission: (BusinessSummary) -> Unit,
    onBusinessDetails: (BusinessSummary) -> Unit,
    onBusinessHistory: (BusinessSummary) -> Unit,
    onObligationSelected: (BusinessSummary, AdjustableSummaries.AdjustableSummary) -> Unit,
    ukPropertyState: State<UkPropertyAnnualData?>,
    tabState: State<NavSection?>,
    accountState: State<ActiveAccount?>,
    returnsState: State<NiReturnsState?>,
    vatState: State<VatAccountState?>,
    balanceState: State<BalanceState?>,
    listState: State<List<FilePair>>,
    mapState: State<Map<String, String>>,
    noticeState: MutableState<Boolean>,
    onFinalObligationSelected: (FinalDeclarationObligation) -> Unit,
    taxCalculationsState: State<TaxCalculations?>,
    userState: State<AccountSession?>,
    statusMapState: State<Map<String, LossesAndClaimsData?>?>,
    obligationState: State<AdjustableSummaries?>,
    selectedIndexState: MutableIntState,
    businessPresentState: MutableState<Boolean>,
    columnScope: ColumnScope
) {
    // A null section is handled the same way as a `BusinessRefId` section.
    when (tabState.value) {
        NavSection.HomeTab -> {
            // The home panel gets plain snapshot values rather than the `State` objects, plus the
            // test-mode flag. Its callbacks close over `appModel`, and `noticeState` goes to
            // `showNotice` so that the notice flag can be written there.
            UserTabPanel(
                accountState.value,
                returnsState.value,
                vatState.value,
                balanceState.value,
                appModel.testMode(),
                listState.value,
                mapState.value,
                { section -> onTabReselected(appModel, section) },
                onMenuSettings,
                { reloadDataSource(appModel) },
                { text -> selectNewTaxYear(appModel, text) },
                onSignOut,
                { logoutAgent(appModel) },
                { refreshSelfAssessmentAccount(appModel) },
                { showNotice(noticeState) }
            )
        }
        // The agent tab uses the three-argument `UserTabPanel`, which takes `appModel` itself
        // instead of callbacks.
        NavSection.AgentTab -> {
            UserTabPanel(
                appModel,
                accountState.value,
                appModel.testMode()
            )
        }
        // Nothing is drawn on this tab while there is no active account. The final obligation is
        // passed as null until the returns state exists.
        NavSection.IncomeTaxTab -> {
            accountState.value?.let { activeAccount ->
                IncomeTaxTabPanel(
                    appModel,
                    activeAccount,
                    taxCalculationsState.value,
                    returnsState.value?.finalObligation,
                    onFinalObligationSelected
                )
            }
        }
        NavSection.VatTab -> {
            VatTabPanel(appModel)
        }
        // The test-settings callbacks all go to `appModel`; `submitItsaStatus` is called directly,
        // and the rest go through helpers.
        NavSection.TestSettingsTab -> {
            TestSettingsTabPanel(
                userState.value,
                accountState.value,
                onSignOut,
                { statusDetail -> appModel.submitItsaStatus(statusDetail) },
                { option -> onOptionSelected(appModel, option) },
                { deleteAllTestData(appModel) }
            )
        }
        is NavSection.BusinessRefId, null -> {
            // Because the flag is remembered, once it is set the loading screen stays skipped,
            // even if `loadingState` later moves back to a non-final value. Leaving this branch
            // forgets the flag, and re-entering starts it as false again.
            val loadingSkipped = remember { mutableStateOf(false) }
            // Once loading has settled, the loading screen is not shown again
            LaunchedEffect(Unit) {
                // `snapshotFlow` turns reads of the state into a flow, and `first` suspends until
                // a final value arrives. The effect is keyed on `Unit`, so it runs once each time
                // the branch enters composition.
                snapshotFlow { loadingState.value }
                    .first { it === InvitationService.ActionChoice.LOADED || it === InvitationService.ActionChoice.FAILED }
                loadingSkipped.value = true
            }
            // The current value is also checked directly. On the frame where loading becomes
            // `LOADED` or `FAILED`, the panel then shows before the effect has had a chance to set
            // the flag. The checks compare by identity (`!==`).
            if (!loadingSkipped.value && loadingState.value !== InvitationService.ActionChoice.LOADED && loadingState.value !== InvitationService.ActionChoice.FAILED) {
                LoadingScreen(loadingState.value)
                // This `return` leaves `TabsPanelContent` entirely, so nothing below is composed
                // while loading is in progress.
                return
            }
            // Both flows are collected only after loading has settled, because the early return
            // above skips these calls until then.
            val selectedSummaryState = appModel.selectedBusinessSummary.collectAsState()
            val businessDetailState = appModel.selectedBusinessDetail.collectAsState()
            // With no business selected, the branch draws nothing.
            val businessSummary = selectedSummaryState.value ?: return
            // Null when the status map has not loaded or has no entry for this business ID.
            val lossesAndClaims = statusMapState.value?.get(businessSummary.businessId)
            val detailInfo = businessDetailState.value
            // Null entries are dropped. The ID used is the same `businessId` as `businessSummary`,
            // since that value was already checked to be non-null.
            val ieDetails = (returnsState.value?.getIEDetailsToShow(selectedSummaryState.value?.businessId)
                ?: emptyList()).filterNotNull()
            val showBusinessDetail = remember { mutableStateOf(false) }
            // `openReturnPrompt` is reassigned on every composition. It is non-null only if there
            // is at least one return, the first return is open, the detail dialog is hidden and
            // the detail info has loaded. For example, returns `[open, closed]` with the dialog
            // hidden and details loaded give a callback to `checkPeriodChange`, which receives the
            // dialog flag.
            val openReturnPrompt = remember { mutableStateOf<(() -> Unit)?>(null) }
            // Offer to open the first return only while it is open and the detail dialog is hidden
            openReturnPrompt.value =
                if (ieDetails.isNotEmpty() && ieDetails[0].isOpen() && !showBusinessDetail.value && detailInfo != null) {
                    { checkPeriodChange(ieDetails, appModel, showBusinessDetail) }
                } else {
                    null
                }
            // One shared handler is passed to every business panel. It binds the current summary,
            // so a click always refers to the business on screen.
            val onReturnClicked: (IEReturnDetail) -> Unit =
                { detail -> prepareReturn(appModel, onReturnSelected, businessSummary, detail) }
            // Every business source with a matching ID is kept. `flatMap` joins their summaries in
            // order, giving an empty list when obligations have not loaded.
            val businessObligations = obligationState.value?.businessSources
                ?.filter { it.businessId == businessSummary.businessId }
                ?: emptyList()
            val obligations = businessObligations.flatMap { it.summaries }
            // Only the two exact strings `"foreign-property"` and `"uk-property"` pick the
            // property panels. Any other value, including an unexpected one, gets the
            // self-employed panel.
            when (businessSummary.typeOfBusiness) {
                "foreign-property" -> {
                    // The foreign-property details come from the returns state, and become an
                    // empty list when that state is null.
                    ForeignPropertyTabPanel(
                        selectedIndexState.intValue,
                        detailInfo,
                        labelState.value,
                        ieDetails,
                        returnsState.value?.foreignPropertyDetails ?: emptyList(),
                        foreignPropertyState.value,
                        lossesAndClaims,
                        obligations,
                        onBusinessEvent,
                        { selectBusiness(onShowBusiness, businessSummary) },
                        openReturnPrompt.value,
                        { updateHasBusiness(detailInfo, businessPresentState) },
                        onReturnClicked,
                        { confirmBusiness(appModel, onAnnualSubmission, businessSummary, foreignPropertyState) },
                        { onSummaryPicked(onBusinessDetails, businessSummary) },
                        { onSummaryClicked(onBusinessHistory, businessSummary) },
                        { obligation -> selectAdjustableSummary(onObligationSelected, businessSummary, obligation) },
                        { text -> onSummaryTagged(appModel, businessSummary, text) }
                    )
                }
                "uk-property" -> {
                    UkPropertyTabPanel(
                        selectedIndexState.intValue,
                        detailInfo,
                        labelState.value,
                        ieDetails,
                        ukPropertyState.value,
                        lossesAndClaims,
                        obligations,
                        onBusinessEvent,
                        openReturnPrompt.value,
                        { refreshHasBusiness(detailInfo, businessPresentState) },
                        onReturnClicked,
                        { confirmBusinessSelection(appModel, onAnnualSubmission, businessSummary, ukPropertyState) },
                        { onSummaryReviewed(onBusinessDetails, businessSummary) },
                        { onSummaryConfirmed(onBusinessHistory, businessSummary) },
                        { obligation -> chooseAdjustableSummary(onObligationSelected, businessSummary, obligation) },
                        { text -> onSummaryRenamed(appModel, businessSummary, text) }
                    )
                }
                else -> {
                    // Self-employment data is collected only in this branch, so the property
                    // panels do not subscribe to it.
                    val selfEmploymentState = appModel.selfEmploymentData.collectAsState()
                    SelfEmployedTabPanel(
                        selectedIndexState.intValue,
                        detailInfo,
                        labelState.value,
                        ieDetails,
                        selfEmploymentState.value,
                        lossesAndClaims,
                        obligations,
                        onBusinessEvent,
                        openReturnPrompt.value,
                        { markBusinessPresent(detailInfo, businessPresentState) },
                        onReturnClicked,
                        { confirmBusinessPick(appModel, onAnnualSubmission, businessSummary, selfEmploymentState) },
                        { onSummaryExpanded(onBusinessDetails, businessSummary) },
                        { onSummaryDeleted(onBusinessHistory, businessSummary) },
                        { obligation -> pickAdjustableSummary(onObligationSelected, businessSummary, obligation) },
                        { text -> onSummaryNoted(appModel, businessSummary, text) },
                        { periods -> onPeriodsChanged(appModel, businessSummary, periods) },
                        { text -> onSummaryRemarked(appModel, businessSummary, text) }
                    )
                }
            }
            // The dialog is composed after the panel, so it is drawn over it. It needs loaded
            // detail info, and closing it goes through `hideSelectionDialog` with the same flag.
            if (showBusinessDetail.value && detailInfo != null) {
                quartersChoiceDialog(
                    detailInfo.businessDetail,
                    { text -> onBusinessLabelChanged(appModel, detailInfo, text) },
                    { hideSelectionDialog(showBusinessDetail) }
                )
            }
        }
    }
}

/**
 * `AccountInfoContent` lays out a title, an identity row with a button, a one-line plan status and
 * a subscription button, all in one padded column spaced 12 dp apart.
 */
@Composable
private fun AccountInfoContent(
    jq: AccountSession,
    jg: ActiveAccount?,
    onManageSubClick: () -> Unit,
    onSubscribeClick: () -> Unit,
    cs: ColumnScope
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TitleLarge("100PcMTD User Account")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${jq.clientId}  (${jq.email})", fontSize = 18.sp)
            Button(onClick = onSubscribeClick, modifier = Modifier.widthIn(min = 180.dp)) {
                Text(
                    "Logout"
                )
            }
        }
        // `k` (the licence flag) drives both the status wording and the label on the last button.
        val k = jq.isLicensed
        // A non-blank NINO takes priority over a VRN. For example, a licensed account with a NINO,
        // created after the cutoff, with a blank tax year, shows `"<licenceType> plan"`. An
        // account with only a VRN shows the VAT message.
        val statusText = when {
            jg?.nino?.isNotBlank() == true -> when {
                // creation time is in epoch seconds; accounts created before the cutoff are early adopters
                k && jq.user.creationTime < Instant.parse("2026-04-05T00:00:00Z").toEpochMilliseconds() / 1000 ->
                    "Free Early Adopter plan for ${jq.taxYear}"
                // Licensed accounts that are not early adopters get the tax year added only when
                // it is non-blank; otherwise the line below applies.
                k && jq.taxYear.isNotBlank() -> "${jq.licenceType} plan for ${jq.taxYear}"
                k -> "${jq.licenceType} plan"
                else -> "Free Trial for Quarters 1, 2 and 3"
            }
            // This line is reached only when the NINO is missing or blank.
            jg?.vrn?.isNotBlank() == true -> "Free forever for VAT reporting :-)"
            else -> ""
        }
        // The status is kept to one centred line, and longer text is cut with an ellipsis.
        Text(
            statusText,
            modifier = Modifier.weight(1f),
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // For unlicensed users, the button shows two `Text`s side by side: a struck-through
        // "Subscribe" and a bold " / Upgrade".
        Button(onClick = onManageSubClick, modifier = Modifier.widthIn(min = 180.dp)) {
            if (k) {
                Text("Manage Subscription")
            } else {
                Text("Subscribe", textDecoration = TextDecoration.LineThrough)
                Text(" / Upgrade", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * `AccountDialogCard` wraps the account content in a full-width card with 4 dp elevation, and
 * passes the card's `ColumnScope` through as `this`.
 */
@Composable
internal fun AccountDialogCard(
    jq: AccountSession,
    jg: ActiveAccount?,
    onManageSubClick: () -> Unit,
    onSubscribeClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(4.dp)) {
        AccountInfoContent(jq, jg, onManageSubClick, onSubscribeClick, this)
    }
}

/**
 * `buildSubscriptionLabel` forwards its arguments unchanged to `subscriptionMessage`.
 */
fun buildSubscriptionLabel(jk: LicenceStatus, jq: AccountSession, s: String) =
    subscriptionMessage(jk, jq, s)

/**
 * `openPanel` makes the same call to `setPickerShown` as `toggleAccount` below; both set the flag
 * to `z`.
 */
fun openPanel(state: MutableState<Boolean>, z: Boolean) {
    setPickerShown(state, z)
}

fun toggleAccount(state: MutableState<Boolean>, z: Boolean) {
    setPickerShown(state, z)
}

/**
 * `readPlanState` returns the current value once. It does not subscribe any caller to later
 * changes on its own.
 */
fun readPlanState(state: State<InvitationService.ActionChoice>) =
    state.value
