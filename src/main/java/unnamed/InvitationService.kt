package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AgentInvitationPayload
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail
import uk.co.norviria.pcmtd.data.TestUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.HMRCAssist
import uk.co.norviria.pcmtd.data.IndividualCalculation
import uk.co.norviria.pcmtd.data.TaxCalculations
import uk.co.norviria.pcmtd.data.IndividualItsaStatus

/**
 * The main window's model (also named AppModel): the chosen account's HMRC data and the actions
 * the screens take on it, over the controller, the settings store and the data importer.
 */
class InvitationService(
    private val controller: MtdController,
    val settingsRepository: SettingsStore,
    val dataImporter: DataImporter,
)
{
    enum class ActionChoice { START_UP, WAITING_DETAILS, LOADING, LOADED, FAILED }

    /** The chosen account with its HMRC access and ITSA status, once both are known. */
    data class AccountState(
        val activeAccount: ActiveAccount,
        val agentGrant: HmrcAccessScope?,
        val itsaStatus: IndividualItsaStatus?,
    )

    /** A submission refused because the licence does not cover it. */
    data class LicenceBlocked(val licenceStatus: LicenceStatus, val accountingDate: String)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val taxApiClient: HmrcApi get() = controller.hmrcClient
    fun mtdController(): MtdController = controller

    fun testMode(): Boolean = settingsRepository.isTestMode
    fun activeAccount(): StateFlow<ActiveAccount?> = settingsRepository.activeSelection
    fun isSupporting(): Boolean = activeAccount().value?.isSupporting ?: false

    /** The progress of the submission a dialog has just started. */
    val submitFlow = MutableSharedFlow<SubmissionProgress>(extraBufferCapacity = 16)
    /** Asks the screens' data to be read from HMRC again. */
    val refreshSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Events for the screens, such as a submission that the licence does not cover. */
    val lifecycleFlow = MutableSharedFlow<LicenceBlocked>(extraBufferCapacity = 1)

    /** The controller's collector writes each message to the log and the warnings text. */
    fun logInfo(message: String) {
        controller.eventsSink.tryEmit(AppMessage(message, AppMessage.Severity.INFO))
    }

    fun logWarning(message: String) {
        controller.eventsSink.tryEmit(AppMessage(message, AppMessage.Severity.WARN))
    }

    fun logError(message: String) {
        controller.eventsSink.tryEmit(AppMessage(message, AppMessage.Severity.ERROR))
    }

    /**
     * After a submission: asks for the data again until [isDone] sees HMRC's copy reflect the
     * change, a few times with a pause between, since HMRC may take a moment.
     */
    suspend fun runTask(description: String, refresh: suspend () -> Unit, isDone: () -> Boolean) {
        repeat(REFRESH_TRIES) {
            refresh()
            delay(REFRESH_PAUSE)
            if (isDone()) {
                logInfo("Completed $description")
                return
            }
        }
        logWarning("HMRC has not yet shown the $description; refresh later to see it")
    }

    /**
     * Sends one change to HMRC for the open dialog's progress. Once HMRC has taken it, [done]'s message (given HMRC's
     * id) is logged and the screens read their data again; a refusal is logged with [failed]'s message.
     */
    fun sendAndRefresh(send: suspend () -> Result<String>, done: (String) -> String, failed: (Throwable) -> String) {
        scope.launch {
            submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
            send().onSuccess {
                submitFlow.emit(SubmissionProgress.Success(it, testMode()))
                logInfo(done(it))
                refreshSignal.emit(Unit)
            }.onFailure {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError(failed(it))
            }
        }
    }

    // region Main window, Home tab and data sources
    /** The tab shown; a business tab is a NavSection.BusinessRefId. */
    val selectedTabState = MutableStateFlow<NavSection>(NavSection.HomeTab)
    /** How far the account's data files have loaded; the business tabs wait until LOADED or FAILED. */
    val loadingState = MutableStateFlow(ActionChoice.START_UP)
    /** The encrypted workbook whose password is asked for; blank when none is. */
    val passwordPromptState = MutableStateFlow("")
    /** The Home tab's Self Assessment account: balance and transactions, payments and penalties. */
    val saAccountState = MutableStateFlow<BalanceState?>(null)
    /** The business whose detail report is open, and the chosen business tab's detail as the business tabs read it. */
    val selectedBusinessState = MutableStateFlow<BusinessDetailExtended?>(null)
    val selectedBusinessDetail = MutableStateFlow<BusinessDetailExtended?>(null)
    /** What HMRC holds for the business tabs, which fill them: annual allowances and adjustments of each kind, losses and claims by business, adjustable summaries. */
    val foreignPropertyAnnualState = MutableStateFlow<PropertyAllowances?>(null)
    val ukPropertyAnnualState = MutableStateFlow<UkPropertyAnnualData?>(null)
    val selfEmploymentData = MutableStateFlow<AnnualAllowAndAdjust?>(null)
    val lossesAndClaimsState = MutableStateFlow<Map<String, LossesAndClaimsData?>?>(null)
    val adjustableSummariesState = MutableStateFlow<AdjustableSummaries?>(null)
    /** The signed-in user (refreshed by a licence check) and the ITSA status check. */
    val sessionChecker = StatusChecker(controller, scope)
    /** The data files followed on disk, and the watcher of their folders. */
    val watchedFiles: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    val folderWatcher = FolderWatcher()
    /** Asks the data files to be loaded again (Reload, a password given). */
    val reloadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** The account's data files as the data loader last read them, shared by the screens' reads; null while it reads them. */
    val loadedData = MutableStateFlow<Result<DataRepository>?>(null)
    /** The tabs of the chosen account, its businesses' tabs included, and the business of the chosen business tab. */
    val tabItemsState: StateFlow<List<NavSection>> by lazy {
        kotlinx.coroutines.flow.combine(activeAccount(), niReturnsState) { account, returns -> navSections(account, returns) }
            .stateIn(scope, SharingStarted.Eagerly, listOf(NavSection.HomeTab))
    }
    val selectedBusinessSummary: StateFlow<BusinessSummary?> by lazy {
        kotlinx.coroutines.flow.combine(selectedTabState, niReturnsState) { tab, returns ->
            (tab as? NavSection.BusinessRefId)?.let { ref -> returns?.businessData?.summaries?.firstOrNull { it.businessId == ref.businessId } }
        }.stateIn(scope, SharingStarted.Eagerly, null)
    }
    /** The agent's client acted for; null for an individual's own account. */
    val selectedClientState: StateFlow<ClientSettings?> by lazy { activeAccount().map { it?.client }.stateIn(scope, SharingStarted.Eagerly, null) }
    init {
        // The data files' load reports join the controller's messages; subscribed before the first load.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { dataImporter.events.collect(controller.eventsSink) }
        scope.launch { runDataLoader() }
    }
    // endregion

    // region VAT
    /** The VAT obligations of the chosen account as HMRC last gave them; the VAT tab and the Home tab read it. */
    val vatState = kotlinx.coroutines.flow.MutableStateFlow<uk.co.norviria.pcmtd.data.VatAccountState?>(null)
    // endregion

    // region Business tabs
    /** The businesses, their details and quarterly returns of the account in use. */
    val niReturnsState = kotlinx.coroutines.flow.MutableStateFlow<uk.co.norviria.pcmtd.data.NiReturnsState?>(null)
    /** The quarterly return whose dialog is open. */
    val selectedReturn = kotlinx.coroutines.flow.MutableStateFlow<IEReturnProcessData?>(null)
    /** The open quarterly return's workbook figures against HMRC's cumulative summary; null while they are read. */
    val quarterlyStatusState = MutableStateFlow<PeriodStatus<*>?>(null)
    /** HMRC's annual submission of the self-employment, UK property and foreign property business whose annual dialog is open, with its business id. */
    val storeState = MutableStateFlow<Pair<String, Result<AnnualAllowAndAdjust>>?>(null)
    val adjustmentState = MutableStateFlow<Pair<String, Result<UkPropertyAnnualData>>?>(null)
    val foreignPropertyFlow = MutableStateFlow<Pair<String, Result<PropertyAllowances>>?>(null)
    /** The business source adjustable summary whose dialog is open, with the file's adjustments. */
    val reportSectionState = MutableStateFlow<ReportSection<*, *>?>(null)
    /** The business (with the tax year) whose annual or losses and claims dialog is open, and the adjustable summary whose dialog is. */
    val annualDialogKey = MutableStateFlow<Pair<BusinessSummary, String>?>(null)
    val lossesDialogKey = MutableStateFlow<Pair<BusinessSummary, String>?>(null)
    val bsasDialogKey = MutableStateFlow<Pair<BusinessSummary, AdjustableSummaries.AdjustableSummary>?>(null)
    /** The open annual and losses and claims dialogs' data: the workbook's figures against HMRC's. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val annualDialogState: StateFlow<SubmissionState<out SubmissionKeys>?> = annualDialogKey
        .transformLatest { SummaryTypeFlowSwitch(this@InvitationService).runWith(this, it) }
        .stateIn(scope, SharingStarted.Eagerly, null)
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val lossesDialogState: StateFlow<LossesAndClaimsComparison?> = lossesDialogKey
        .transformLatest { SummaryFlowBuilder(this@InvitationService).runWith(this, it) }
        .stateIn(scope, SharingStarted.Eagerly, null)
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun watchReportSection() = scope.launch {
        kotlinx.coroutines.flow.combine(bsasDialogKey, activeAccount(), ::summaryPairCombiner)
            .transformLatest { BusinessFlowBuilder(this@InvitationService)(it) }
            .collect { reportSectionState.value = it }
    }
    init { watchAnnualSubmissions(); watchBusinesses(); watchQuarterlyReturn(); watchReportSection(); watchVatState() }
    // endregion

    // region Income Tax tab
    /** The calculation shown in the calculation dialog, and the calculation and Assist report in the Assist dialog. */
    val calculationDialogState = MutableStateFlow<IndividualCalculation?>(null)
    val hmrcAssistState = MutableStateFlow<Pair<TaxCalculations.Calculation, HMRCAssist>?>(null)
    /** HMRC's tax liability adjustments with their tax year. */
    val latestResult = MutableStateFlow<Pair<String, Result<TaxLiabilityAdjustments>>?>(null)
    /**
     * The open adjustments dialog's key (HMRC's key, the tax year) and its data: the data files'
     * adjustments against HMRC's; null while the dialog is closed.
     */
    val taxLiabilityDialogKey = MutableStateFlow<Pair<String, String>?>(null)
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val taxLiabilityDialogState: StateFlow<TaxLiabilityResult?> = taxLiabilityDialogKey
        .transformLatest { StringPairFlowBuilder(this@InvitationService).runWith(this, it) }
        .stateIn(scope, SharingStarted.Eagerly, null)
    /** The coding-out dialog's tax year and what HMRC holds for it. */
    val codingOutTaxYear = MutableStateFlow("")
    val codingOutState = MutableStateFlow<CodingOutState?>(null)
    /** HMRC's calculations of the chosen account's tax year, read on each refresh; none from a change of account or tax year until the new one's are read. */
    val taxCalculationsState: StateFlow<TaxCalculations?> = merge(activeAccount().distinctUntilChangedBy { it?.keyData }.map { null },
        merge(kotlinx.coroutines.flow.flowOf(Unit), refreshSignal).map { loadIncomeTaxTab() })
        .stateIn(scope, SharingStarted.Eagerly, null)
    /** The adjustments HMRC holds, for the tab's Tax Liability Adjustments panel; null when it holds none. */
    val taxLiabilityAdjustmentState: StateFlow<TaxLiabilityAdjustments?> = flow { latestResult.collect(TaxLiabilityAdjustmentsResultCollector(this)) }
        .map { it?.takeIf { adjustments -> adjustments.hasData() } }
        .stateIn(scope, SharingStarted.Eagerly, null)
    // endregion

    // region Final return
    /** Each section's comparison (file vs HMRC), null while loading; see InvitationServiceFinalReturn.kt. */
    val finalReturnSections = java.util.concurrent.ConcurrentHashMap<ReturnQuestion, MutableStateFlow<Any?>>()
    val finalReturnStateFlow = MutableStateFlow(FinalReturnState())
    val savingsAccountsState = MutableStateFlow<UkSavingsComparison?>(null)
    // endregion

    // region Agent, test settings, About and print
    /** The agent's client whose authorisations are being managed (the Manage Client dialog); null when none. */
    val clientSignupState = kotlinx.coroutines.flow.MutableStateFlow<ClientSettings?>(null)
    /** The agent's clients still waiting for ClientStateRefresher, which drops each one as it is done. */
    val clientsFlow = kotlinx.coroutines.flow.MutableStateFlow<List<ClientSettings>>(emptyList())
    /** The NINO that the account's own actions were last chosen for (selectNino). */
    val ninoState = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    // endregion

    companion object {
        private const val REFRESH_TRIES = 5
        private val REFRESH_PAUSE = 2000.milliseconds
    }

    private class SummarySnapshotFlow(
        private val source: Flow<StatusFlags?>
    ) : Flow<ReturnState?>
    {
        private class SummaryToSnapshotCollector(
            private val collector: FlowCollector<ReturnState?>
        ) : FlowCollector<StatusFlags?>
        {
            override suspend fun emit(value: StatusFlags?)
            {
                // A null status passes through as a null snapshot instead of being dropped.
                collector.emit(value?.let { ReturnState(it.isComplete, it.isValid, it.isMatched) })
            }
        }

        override suspend fun collect(collector: FlowCollector<ReturnState?>)
        {
            source.collect(SummaryToSnapshotCollector(collector))
        }
    }

    private class SummaryResultFlow(
        private val source: Flow<DataRepository>,
        private val service: InvitationService,
        private val summary: BusinessSummary
    ) : Flow<Result<UkPropertyAnnualData>?>
    {
        override suspend fun collect(collector: FlowCollector<Result<UkPropertyAnnualData>?>)
        {
            source.collect(unnamed.AltMappingCollector(collector, service, summary))
        }
    }

    internal suspend fun sendInvitationsJob(clientSettings: ClientSettings, createTestAccount: Boolean, clientContext: ActiveAccount)
    {
        var newSettings = clientSettings
        // A test account is only created when requested and the settings have no name yet.
        // Otherwise the settings are saved as given.
        if (createTestAccount && newSettings.name.isBlank())  // Create a Test account...
        {
            val clientServices: MutableList<String> = mutableListOf()
            if (newSettings.signupDetailMap.containsKey("MTD-IT"))
            {
                clientServices.add("mtd-income-tax")
            }
            if (newSettings.signupDetailMap.containsKey("MTD-VAT"))
            {
                clientServices.add("mtd-vat")
            }
            // If test user creation fails, the method returns before saving, so neither the
            // repository nor the live data changes.
            val createdClient = mtdController().createTestUser(clientServices.toList())
            if (createdClient == null)
            {
                Log.w("sendClientInvitations: Failed to create new test account!")
                return
            }
            else
            {
                val testUser = if (createdClient.testUserJson.isNotBlank())
                {
                    Json.decodeFromString<TestUser>(createdClient.testUserJson)
                }
                else
                {
                    null
                }
                val newSignupDetailMap = newSettings.signupDetailMap.toMutableMap()

                val mtdItSignup = SignupDetailLookup.getMtdItSignupDetail(newSettings)
                if (mtdItSignup != null)
                {
                    // The MTD-IT known fact is the test user's postcode; if the test user JSON was
                    // blank or has no address, it becomes an empty string.
                    val licenceReference = testUser?.individualDetails?.address?.postcode ?: ""
                    val signupStatus = SignupDetail.SignupStatus.UNKNOWN
                    newSignupDetailMap["MTD-IT"] = mtdItSignup.copy(
                        status = signupStatus,
                        knownFact = licenceReference,
                        clientType = "personal",
                        clientIdType = "ni"
                    )
                }

                val mtdVatSignup = SignupDetailLookup.getMtdVatSignupDetail(newSettings)
                if (mtdVatSignup != null)
                {
                    val licenceReference = testUser?.vatRegistrationDate ?: ""
                    // A blank nino means the test user was created without one, so the VAT signup
                    // is treated as a business client rather than a personal one.
                    val vatClientType = if (createdClient.nino.isBlank())
                    {
                        "business"
                    }
                    else
                    {
                        "personal"
                    }
                    val signupStatus = SignupDetail.SignupStatus.UNKNOWN
                    newSignupDetailMap["MTD-VAT"] = mtdVatSignup.copy(
                        status = signupStatus,
                        knownFact = licenceReference,
                        clientType = vatClientType,
                        clientIdType = "vrn"
                    )
                }
                newSettings = newSettings.copy(
                    name = createdClient.name,
                    nino = createdClient.nino,
                    vrn = createdClient.vrn,
                    testUserJson = createdClient.testUserJson,
                    signupDetailMap = newSignupDetailMap
                )
            }
        }

        settingsRepository.saveActiveClient(clientSettings = newSettings, activeAccount = clientContext)
        clientSignupState.value = newSettings
    }

    internal suspend fun deauthoriseClientJob(
        serviceName: String, signupDetail: SignupDetail, knownFact: String,
        agentSettings: AgentSettings, clientSettings: ClientSettings, clientContext: ActiveAccount)
    {
        // The clientId sent is the knownFact argument, while the payload's knownFact comes from
        // the stored signup detail. A blank agentType is sent as null rather than as an empty
        // string.
        val payload = AgentInvitationPayload(
            service = listOf(serviceName),
            clientType = signupDetail.clientType,
            clientIdType = signupDetail.clientIdType,
            clientId = knownFact,
            knownFact = signupDetail.knownFact,
            agentType = signupDetail.agentType.ifBlank { null }
        )

        val result = taxApiClient.deauthoriseClient(
            agentSettings,
            payload
        )

        result.onSuccess {
            Log.i("Agent is De-Authorising ${clientSettings.name} for service $serviceName")
            val newSignupDetail = signupDetail.copy(
                status = SignupDetail.SignupStatus.DEAUTHORISED,
                invitationRequestId = "",
            )

            val newClientSettings = clientSettings.copy(
                signupDetailMap = clientSettings.signupDetailMap + (serviceName to newSignupDetail)
            )

            // The deauthorised settings are saved under the top-level account, not under
            // clientContext itself.
            settingsRepository.saveClient(
                account = clientContext.topLevelAccount,
                clientSettings = newClientSettings
            )
        }

        // On failure the error is only logged, and the stored signup status stays as it was.
        result.onFailure { error ->
            logError("Failed to deauthorise client ${clientSettings.name} for service $serviceName : $error")
        }
    }

    private fun summaryPairCombiner(
        summaryPair: Pair<BusinessSummary, AdjustableSummaries.AdjustableSummary>?,
        clientContext: ActiveAccount?): Pair<Pair<BusinessSummary, AdjustableSummaries.AdjustableSummary>, Pair<String, String>>?
    {
        // The result is null if either input is null, so callers get a value only once both are
        // available.
        return if (summaryPair == null || clientContext == null)
            null
        else
            Pair(summaryPair, Pair(clientContext.nino, clientContext.taxYear))
    }

    private fun matchesStored(allowances: AnnualAllowAndAdjust): Boolean {
        val stored = storeState.value ?: return false
        // A missing store or a failed stored result counts as no match.
        return stored.second.getOrNull()?.matchesPeriod(allowances) ?: false
    }

    private fun isStoreEmpty(): Boolean {
        val value = storeState.value
        // Comparing with != true also makes a failed stored result count as empty.
        return value == null || value.second.getOrNull()?.hasData() != true
    }

    internal class SelfEmploymentSyncCoroutine(
        private val context: InvitationService,
        private val niNumber: String,
        private val label: String,
        private val businessId: String,
        private val allowances: AnnualAllowAndAdjust,
        private val subject: String,
        private val periodEnd: String
    ) {
        suspend fun runInScope(scope: CoroutineScope) {
            // Both checks return before any signal is emitted, so the caller gets no HmrcWait or
            // Failure here. Only an empty string is rejected; whitespace passes.
            if (niNumber.isEmpty()) {
                context.logError("$label: NI number is blank")
                return
            }
            if (businessId.isEmpty()) {
                context.logError("$label: No valid business id")
                return
            }
            // HmrcWait is emitted before either request, so it always precedes the Success or
            // Failure emitted for this run.
            context.submitFlow.emit(
                SubmissionProgress.HmrcWait(
                    context.testMode()
                )
            )
            // Without data the stored adjustments and allowances are deleted instead of submitted
            if (!allowances.hasData()) {
                val delete =
                    context.taxApiClient.deleteSelfEmploymentAnnual(
                        niNumber,
                        businessId,
                        subject
                    )
                val err = delete.exceptionOrNull()
                if (err != null) {
                    context.submitFlow.emit(SubmissionProgress.Failure(err, context.testMode()))
                    context.logError("Failed deleting Self Employment Adjustments and Allowances for $subject with error : ${err.message}")
                    return
                }
                // This cannot throw, because a failed result already returned above.
                val del = delete.getOrThrow()
                context.submitFlow.emit(SubmissionProgress.Success(del, context.testMode()))
                context.logInfo("Deleted Employment Adjustments and Allowances for $subject with ID : $del")
                // The check passes when the store is null, its stored result failed, or it holds
                // no data.
                context.runTask(
                    "updated SE AAA details",
                    EmitDeleteSignal(context)::runSuspended,
                    { context.isStoreEmpty() }
                )
                return
            }
            val create = context.taxApiClient.submitSelfEmploymentAnnual(
                niNumber,
                businessId,
                subject,
                allowances.getDataStruct()
            )
            val submitError = create.exceptionOrNull()
            if (submitError != null) {
                context.submitFlow.emit(SubmissionProgress.Failure(submitError, context.testMode()))
                context.logError("Failed submitting Self Employment Adjustments and Allowances for $subject with error : ${submitError.message}")
                return
            }
            val createdId = create.getOrThrow()
            context.submitFlow.emit(SubmissionProgress.Success(createdId, context.testMode()))
            context.logInfo("Success submitting Self Employment Adjustments and Allowances for $subject with ID : $createdId")
            // The check passes only when the store holds a successful result whose matchesPeriod
            // accepts the submitted allowances.
            context.runTask(
                "updated SE AAA details",
                EmitUpdateSignal(context)::runSuspended,
                { context.matchesStored(allowances) }
            )
        }
    }

    class RefreshSignalLambdaA(
        private val context: InvitationService
    ) {
        suspend fun runSuspend() {
            context.refreshSignal.emit(Unit)
        }
    }


    class RefreshSignalLambdaB(
        private val context: InvitationService
    ) {
        suspend fun runSuspend() {
            context.refreshSignal.emit(Unit)
        }
    }

    class UnitEmitter(
        private val collector: FlowCollector<Unit>
    ) {
        suspend fun runSuspend() {
            collector.emit(Unit)
        }
    }

    class UkPropertyAdjustmentSync(
        private val nino: String,
        private val owner: InvitationService,
        private val label: String,
        private val businessId: String,
        private val data: UkPropertyAnnualData,
        private val taxYear: String,
        private val extra: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            if (nino.isEmpty()) {
                owner.logError("$label: NI number is blank")
                return
            }
            if (businessId.isEmpty()) {
                owner.logError("$label: No valid business id")
                return
            }

            // The wait status is emitted only after both ids pass; an empty NI number or business
            // id is just logged and no status is emitted.
            owner.submitFlow.emit(SubmissionProgress.HmrcWait(owner.testMode()))

            // Without annual data the plain fetch path is used and handleResult gets a null
            // reference, which it reports as a deletion.
            if (!data.hasData()) {
                val result = owner.taxApiClient.deletePropertyAnnual(nino, businessId, taxYear)

                handleResult(result, null)
            } else {
                val result = owner.taxApiClient.submitPropertyAnnual("uk", nino, businessId, taxYear, data.getDataStruct())

                handleResult(result, data)
            }
        }

        // A null reference means the adjustments were deleted rather than submitted.
        private suspend fun handleResult(
            result: Result<String>,
            reference: UkPropertyAnnualData?,
        ) {
            result.exceptionOrNull()?.let {
                owner.submitFlow.emit(
                    SubmissionProgress.Failure(it, owner.testMode())
                )
                if (reference != null) {
                    owner.logError("Failed submitting UK Property Adjustments and Allowances for $taxYear with error : ${it.message}")
                } else {
                    owner.logError("Failed deleting UK Property Adjustments and Allowances for $taxYear with error : ${it.message}")
                }
                return
            }

            // Cannot throw here, because a failed result returned above.
            val id = result.getOrThrow()

            owner.submitFlow.emit(
                SubmissionProgress.Success(id, owner.testMode())
            )

            if (reference != null) {
                owner.logInfo("Success submitting Uk Property Adjustments and Allowances for $taxYear with ID : $id")

                owner.runTask(
                    description = "updated UKP AAA details",
                    refresh = { owner.refreshAdjustmentState() },
                    isDone = { isSameAdjustment(owner, reference) },
                )
            } else {
                owner.logInfo("Deleted UK Property Adjustments and Allowances for $taxYear with ID : $id")

                owner.runTask(
                    description = "updated UKP AAA details",
                    refresh = { owner.refreshAdjustmentState() },
                    isDone = { hasNoAdjustment(owner) },
                )
            }
        }

        companion object {
            /**
             * Stays false while the adjustment state is missing or holds a failure, so the refresh
             * is not treated as done until the new period appears.
             */
            private fun isSameAdjustment(owner: InvitationService, data: UkPropertyAnnualData): Boolean {
                val current = owner.adjustmentState.value
                    ?.second
                    ?.getOrNull()
                    ?: return false

                return current.matchesPeriod(data)
            }

            private fun hasNoAdjustment(owner: InvitationService): Boolean {
                val current = owner.adjustmentState.value
                    ?.second
                    ?.getOrNull()
                // A missing or failed state counts as having no adjustment.
                return current?.hasData() != true
            }
        }
    }

    class SelectedClientFilter(
        private val settings: ClientSettings,
        private val candidates: List<ClientSettings>?
    ) {
        fun filterSelected(): ClientSettings? {
            // A null candidate list gives null, as does a list without an equal entry.
            return if(candidates != null && candidates.contains(settings))
                settings
            else
                null
        }
    }

    class ClientStateRefresher(
        private val delayMillis: Long,
        private val clients: List<ClientSettings>,
        private val owner: InvitationService,
        private val account: ActiveAccount,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                delay(delayMillis.milliseconds)

                clients.forEach { client ->
                    var updatedClient: ClientSettings? = null

                    val itSignup = SignupDetailLookup.getMtdItSignupDetail(client)
                    // A missing signup detail counts as no authority, so that client's NI state is
                    // not fetched.
                    if (itSignup?.hasAuthority == true) {
                        val result = owner.fetchNiState(client.keyData)

                        result.onSuccess {
                            updatedClient = client.copy(niState = it)
                        }.onFailure {
                            owner.logWarning("Failed to refresh client NI state for ${client.nino} : $it")
                        }
                    }

                    val vatSignup = SignupDetailLookup.getMtdVatSignupDetail(client)
                    if (vatSignup?.hasAuthority == true) {
                        val result = owner.fetchVatState(client.keyData)

                        result.onSuccess {
                            // Builds on the NI update when there is one, so a client whose NI and
                            // VAT both refresh ends up with both changes in one record.
                            updatedClient = (updatedClient ?: client).copy(vatState = it)
                            owner.settingsRepository.saveActiveClient(updatedClient!!, account)
                        }.onFailure {
                            owner.logWarning("Failed to refresh client VAT state for ${client.vrn} : $it")
                        }
                    }

                    updatedClient?.let { owner.settingsRepository.saveActiveClient(it, account) }
                    // Each processed client is dropped from the head of clientsFlow, so its length
                    // counts the clients still waiting; a failed fetch is only logged and the
                    // client is still dropped.
                    owner.clientsFlow.update { it.drop(1) }
                }
            } finally {
                // Runs even on cancellation or an exception, so clientsFlow never keeps a stale
                // partial list.
                owner.clientsFlow.value = emptyList()
            }
        }
    }
}
