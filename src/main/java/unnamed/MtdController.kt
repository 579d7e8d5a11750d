/*
 * Holds the app's shared state as Kotlin flows and drives sign-in, HMRC authority and update
 * checks through the settings store and the HMRC client. Setting loginSession wakes the init
 * block, which uses flatMapLatest to run a connection flow per session and hands each account it
 * yields to ConnectSetupAction. Authority tests and grants write hmrcAuthStatusState and
 * authStateState. These, with the chosen account and the ITSA status, feed accountState through
 * TripleCombiner and AccountStatusMapper. Messages go into eventsSink, drained by a
 * LogFlowCollector started in init, and the HMRC client reports new or lost tokens back through
 * callbacks set there.
 */
package unnamed

import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import uk.co.norviria.ServiceStatus
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.WindowParams
import uk.co.norviria.updater.AppUpdater
import uk.co.norviria.updater.UpdateDetails
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

/**
 * The app's controller: the signed-in vendor account (loginSessionFlow), the chosen HMRC account
 * (accountFlow) and its HMRC authority, the event and warning log, and the window settings.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MtdController(
    val settingsStore: SettingsStore,
    val hmrcClient: HmrcApi,
    private val httpConfig: HttpConfig,
    private val scope: CoroutineScope,
) : KoinComponent {
    /**
     * PENDING marks missing or lost authority, GRANTING a browser grant in progress, AUTHORISED a
     * test showing complete access, and FAILED a refused grant. UNKNOWN is only the starting
     * value.
     */
    enum class AuthState { UNKNOWN, PENDING, GRANTING, AUTHORISED, FAILED }

    /**
     * Read from ApplicationSettings on every access, not cached.
     */
    val appName: String get() = ApplicationSettings.appName
    val appSettings get() = settingsStore.appSettings

    /**
     * Only login sets a session and only logout clears it; null means nobody is signed in, and
     * each change restarts the connection flow in init.
     */
    private val loginSession = MutableStateFlow<AccountSession?>(null)
    val loginSessionFlow: StateFlow<AccountSession?> = loginSession.asStateFlow()

    /** The server's status from the last sign-in: downtime and info messages to show. */
    val serviceStatus = MutableStateFlow<ServiceStatus?>(null)

    /**
     * Both members return the store's activeSelection on every call; getAccountFlow only exposes
     * it as a plain Flow.
     */
    val accountFlow: StateFlow<ActiveAccount?> get() = settingsStore.activeSelection
    fun getAccountFlow(): Flow<ActiveAccount?> = settingsStore.activeSelection

    /**
     * Null until the first test; a reset writes an empty HmrcAccessScope, and lost authority
     * writes one carrying a failureMessage.
     */
    val hmrcAuthStatusState = MutableStateFlow<HmrcAccessScope?>(null)
    val hmrcAuthStatus: StateFlow<HmrcAccessScope?> = hmrcAuthStatusState.asStateFlow()
    val authStateState = MutableStateFlow(AuthState.UNKNOWN)
    /** Each time an account's HMRC authority comes into place (tested or granted), which a reader of [authStateState] may miss. */
    val authorisedSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    /**
     * A Result rather than a bare status, so a failed fetch is kept and shown; it stays null until
     * testHmrcAuthority fetches it.
     */
    val itsaStatusState = MutableStateFlow<Result<IndividualItsaStatus>?>(null)

    /**
     * On the JVM the property getter would also be called getEventsSink and clash with the
     * function below, so it is renamed.
     */
    @get:JvmName("eventsSinkFlow")
    val eventsSink = MutableSharedFlow<AppMessage>(extraBufferCapacity = 64)
    /**
     * Returns the same sink as the property, for callers such as UpdateResultCollector.
     */
    fun getEventsSink() = eventsSink
    /** Toasts for the screens to show. */
    val eventsSharedState = MutableSharedFlow<AppMessage>(extraBufferCapacity = 16)
    /**
     * Starts as an empty AnnotatedString.
     */
    val warningsState = MutableStateFlow(AnnotatedString(""))
    /** Errors, warnings, alerts and toasts that the windows show until they are dismissed. */
    val logMessages = mutableStateSetOf<AppMessage>()

    /** The account's HMRC access together with its ITSA status, once both are known. */
    val accountState: StateFlow<InvitationService.AccountState?> =
        combine(accountFlow, hmrcAuthStatus, itsaStatusState) { account, access, itsa ->
            TripleCombiner().createTriple(account, access, itsa)
        }.map { AccountStatusMapper()(it) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * The collectors are launched before the client callbacks are set, and settings-store events
     * are copied into eventsSink so they reach the same log as the controller's own messages.
     */
    init {
        scope.launch { eventsSink.collect(LogFlowCollector(this@MtdController)) }
        scope.launch { settingsStore.events.collect { eventsSink.emit(it) } }
        // The client reports each newly issued pair of encrypted tokens, and they are saved on the
        // matching account.
        hmrcClient.logCallback = { accountId, encRefresh, encAccess -> saveTokens(accountId, encRefresh, encAccess) }
        // A failure that loses an account's authority clears its tokens and marks it PENDING.
        hmrcClient.errorCallback = { accountId -> onAuthorityLost(accountId) }
        // Each newly chosen account is connected to HMRC once a user is signed in.
        scope.launch {
            // flatMapLatest cancels the previous inner flow whenever the session changes, so
            // signing out stops the connection flow. The sandbox flag is set before each setup, so
            // setup uses the test mode in force at that moment.
            loginSession.flatMapLatest { session ->
                flow { ConnectionReadyFlow(this@MtdController).invokeCollect(this, session != null) }
            }.collect { account ->
                hmrcClient.sandbox = settingsStore.isTestMode
                ConnectSetupAction(this@MtdController).runSetup(account)
            }
        }
    }

    /** Signs in to the vendor's account server and loads that user's settings. */
    suspend fun signIn(email: String, password: String): Result<Unit> =
        LoginResult.signIn(email, password).mapCatching { login(it).getOrThrow() }

    /**
     * AccountSession.login receives the refresher so the session can renew its bearer tokens. The
     * user's settings are loaded with their key before the accounts are synced. loginSession is
     * set last, so the connection flow in init starts only once the store and client are ready. A
     * failure is both returned and posted to eventsSink.
     */
    suspend fun login(loginResult: LoginResult): Result<Unit> =
        AccountSession.login(loginResult, BearerTokenRefresher(this)::refreshTokens).map { (session, loginData) ->
            settingsStore.loadUser(session.safeEmail, session.user.encryptionKey)
            // A login without tokens stores "", which refreshUser treats as having no token.
            settingsStore.setAppRefreshToken(loginResult.tokens?.refreshToken ?: "")
            hmrcClient.accountServer = session.api
            session.syncSettings(settingsStore.accounts.value, settingsStore.getAllClients())
            serviceStatus.value = loginData.status
            Current.login = loginResult
            scope.launch { checkForUpdates() }
            loginSession.value = session
            Log.i("Signed in as ${session.email}")
        }.onFailure { AppMessage.emitError(eventsSink, "Sign-in failed: ${it.message}") }

    /** Signs the last user back in with the refresh token kept from their last sign-in. */
    suspend fun refreshUser() {
        // Does nothing while a session exists.
        if (loginSession.value != null) return
        // A missing or blank token ends the call with no attempt and no message.
        val token = settingsStore.findRefreshToken()?.takeIf { it.isNotBlank() } ?: return
        // If the refresh yields no LoginResult, nothing happens and no error is shown.
        LoginResult.refresh(token)?.let { login(it) }
    }

    /**
     * On success the new refresh token replaces the stored one ("" when absent); if no tokens come
     * back, null is returned and the store is unchanged.
     */
    suspend fun refreshUserApiTokens(refreshToken: String): BearerTokens? =
        LoginResult.refresh(refreshToken)?.tokens?.also { settingsStore.setAppRefreshToken(it.refreshToken ?: "") }

    /**
     * Clearing the stored refresh token keeps refreshUser from signing back in; setting the
     * session to null cancels the connection flow in init.
     */
    fun logout() {
        loginSession.value?.close()
        loginSession.value = null
        Current.login = null
        settingsStore.setAppRefreshToken("")
        hmrcClient.accountServer = null
    }

    /**
     * Pending writes are awaited before the scope is cancelled, because cancelling stops every
     * collector started in init.
     */
    fun close() {
        settingsStore.awaitPendingWrites()
        loginSession.value?.close()
        scope.cancel()
    }

    /**
     * Dp values are truncated to whole numbers, so a width of 800.9 dp is saved as 800.
     */
    fun saveWindowState(state: WindowState) {
        val position = state.position
        // An unspecified position or size has no numbers to save, so nothing is written.
        if (!position.isSpecified || !state.size.isSpecified) return
        val params = WindowParams(
            position.x.value.toInt(), position.y.value.toInt(),
            state.size.width.value.toInt(), state.size.height.value.toInt(),
        )
        // Saves only on a change, so repeated calls with the same geometry write nothing.
        if (appSettings.value.windowParams != params) {
            settingsStore.saveAppSettings(appSettings.value.copy(windowParams = params))
        }
    }

    /** Tests which of the account's HMRC authorities work, then reads the ITSA status. */
    suspend fun testHmrcAuthority(account: ActiveAccount, fetchItsaStatus: Boolean) {
        val access = hmrcClient.testAuthority(account)
        hmrcAuthStatusState.value = access
        // The old state is read before it is overwritten, so authorisedSignal fires only on
        // entering AUTHORISED. PENDING to AUTHORISED emits; AUTHORISED to AUTHORISED does not.
        val wasAuthorised = authStateState.value == AuthState.AUTHORISED
        authStateState.value = if (account.isIncomplete(access)) AuthState.PENDING else AuthState.AUTHORISED
        if (!wasAuthorised && authStateState.value == AuthState.AUTHORISED) authorisedSignal.emit(Unit)
        // The ITSA status is fetched only when asked for, with a NINO present and ITSA access
        // granted; otherwise the previous value stays.
        if (fetchItsaStatus && account.nino.isNotBlank() && access.itsaAccess) {
            itsaStatusState.value = hmrcClient.getItsaStatus(account.nino, account.taxYear)
        }
    }

    /** Runs HMRC's sign-in in the browser for the scopes the account needs. */
    suspend fun grantHmrcAuthority(account: ActiveAccount): Result<Unit> {
        // GRANTING is set before the browser flow starts. On success the retest moves the state to
        // PENDING or AUTHORISED; on failure it becomes FAILED.
        authStateState.value = AuthState.GRANTING
        return hmrcClient.grantAuthority(account.topLevelAccount.name, CorrelationIdPlugin.scopesFor(account))
            .onSuccess { testHmrcAuthority(account, true) }
            .onFailure {
                authStateState.value = AuthState.FAILED
                AppMessage.emitError(eventsSink, "HMRC authority not granted: ${it.message}")
            }
    }

    /** Forgets the account's HMRC tokens, so that authority must be granted again. */
    fun resetHmrcAuthority(account: ActiveAccount) {
        // Tokens live on the top-level account, so that is the account cleared in the client and
        // saved with empty tokens.
        hmrcClient.clearTokens(account.topLevelAccount.name)
        settingsStore.saveAccount(account.topLevelAccount.copy(encRefreshToken = "", encAccessToken = ""))
        hmrcAuthStatusState.value = HmrcAccessScope()
        authStateState.value = AuthState.PENDING
    }

    /** Tests the account again when its saved authority may have lapsed. */
    suspend fun checkAuthorityExpiredFor(accountId: String) {
        // Only the chosen account is retested, matched by its top-level name, and the ITSA status
        // is not fetched again.
        val account = accountFlow.value ?: return
        if (account.topLevelAccount.name == accountId) testHmrcAuthority(account, false)
    }

    private fun saveTokens(accountId: String, encRefresh: String, encAccess: String) {
        // Tokens for an account id not in the store are dropped.
        val account = settingsStore.accounts.value.find { it.name == accountId } ?: return
        settingsStore.saveAccount(account.copy(encRefreshToken = encRefresh, encAccessToken = encAccess))
    }

    private fun onAuthorityLost(accountId: String) {
        // Saving empty tokens means the next start has no authority to test.
        saveTokens(accountId, "", "")
        hmrcAuthStatusState.value = HmrcAccessScope(failureMessage = "HMRC authority has lapsed: grant it again")
        authStateState.value = AuthState.PENDING
    }

    /** Creates an HMRC test individual with [services]; the account is returned, not saved. */
    suspend fun createTestUser(services: List<String>): AccountSettings? =
        hmrcClient.createTestUser(services).map { user ->
            AccountSettings(
                name = user.userFullName, nino = user.nino ?: "", vrn = user.vrn ?: "",
                activeTaxYear = DateFormatter.currentTaxYear(), testUserJson = Json.encodeToString(user),
            )
        }.onFailure { AppMessage.emitError(eventsSink, "Failed to create a test user: ${it.message}") }.getOrNull()

    /** Creates an HMRC test agent; the account is returned, not saved. */
    suspend fun createTestAgent(): AccountSettings? =
        hmrcClient.createTestAgent().map { agent ->
            AccountSettings(
                name = agent.userFullName, activeTaxYear = DateFormatter.currentTaxYear(),
                agent = AgentSettings(asn = agent.agentServicesAccountNumber), testUserJson = Json.encodeToString(agent),
            )
        }.onFailure { AppMessage.emitError(eventsSink, "Failed to create a test agent: ${it.message}") }.getOrNull()

    /** Newer releases found by the last update check. */
    val updates = MutableStateFlow<List<UpdateDetails>>(emptyList())

    /** Reads the update feed (a setting, by default beside the account server) and announces a newer installer. */
    suspend fun checkForUpdates() {
        // The update URL is a server setting, falling back to the updates path on the account
        // server.
        val updateUrl = serverSetting("mtd.updateUrl", "$accountServerUrl/updates")
        // Koin builds the updater with the app name, version and URL as parameters.
        val updater = get<AppUpdater> { parametersOf(appName, appVersion(), updateUrl) }
        // The check runs once and its Result is wrapped in a one-value flow. UpdateDetailsMapper
        // turns it into a list, or into null with a warning, then UpdateDetailsFlow passes it
        // through UpdateFilterCollector, and null values are dropped.
        UpdateDetailsFlow(UpdateDetailsMapper(flowOf(updater.checkForUpdates()), this), this)
            .filterNotNull()
            .collect { found ->
                updates.value = found
                // Only the last entry is announced; an empty list still replaces `updates` but
                // shows no toast.
                found.lastOrNull()?.let { AppMessage.emitToast(eventsSink, "Version ${it.version} is available: ${it.downloadUrl}") }
            }
    }

    /** Downloaded updates are Windows installers, the files the start-up purge removes. */
    fun isInstallerFile(url: String) = url.substringAfterLast('/').endsWith(".exe", ignoreCase = true)

    companion object {
        private const val VERSION = "1.0.0"
        // Takes the version from the package's manifest and falls back to VERSION when there is no
        // package or no manifest entry.
        fun appVersion(): String = MtdController::class.java.`package`?.implementationVersion ?: VERSION
        fun version(): String = appVersion()
    }


    /**
     * Turns the combined account, access and ITSA values into an AccountState, or null while there
     * is nothing to show yet.
     */
    class AccountStatusMapper {
        suspend operator fun invoke(value: Triple<ActiveAccount?, HmrcAccessScope?, Result<IndividualItsaStatus>?>): InvitationService.AccountState? {
            val (account, agentGrant, itsaResult) = value

            val failureMessage = agentGrant?.failureMessage

            // Status texts are flattened with ", ". Entries holding ["A"] and ["B","C"] give "A,
            // B, C". An empty list gives "", which counts as known; a missing or failed result
            // falls back to the access failure message.
            val itsaStatus = itsaResult?.getOrNull()?.statusList?.joinToString { element ->
                element.itsaStatusDetails.orEmpty().joinToString { it.status }
            } ?: failureMessage

            Log.i { "Active account is now ${account?.displayName} with access $agentGrant and itsaStatus $itsaStatus" }

            // A state is built only for a chosen, named account that either carries a failure
            // message or has complete access.
            if (account != null
                && account.displayName.isNotBlank()
                && (!failureMessage.isNullOrEmpty() || !account.isIncomplete(agentGrant))
            ) {
                // With a NINO but neither a status nor a failure message, null is returned until
                // the fetch finishes.
                if (account.nino.isNotBlank()
                    && itsaStatus == null
                ) {
                    // we don't know the status, yet
                    return null
                }

                val clientAccount = account
                if (clientAccount.hasAgent()) {
                    Log.i("Initializing client account ${account.client?.name ?: "none"} for agent ${account.topLevelAccount.name}")
                } else Log.i("Initializing account details for ${account.topLevelAccount.name}")
                // A failed ITSA fetch is passed on as a null status.
                val state =
                    InvitationService.AccountState(clientAccount, agentGrant, itsaResult?.getOrNull())

                return state
            } else
                return null
        }
    }

    /**
     * Packs the three combined values into one Triple for AccountStatusMapper.
     */
    class TripleCombiner {
        suspend fun createTriple(
            accountRaw: ActiveAccount?,
            accessState: HmrcAccessScope?,
            itsaRaw: Result<IndividualItsaStatus>?
        )
            = Triple(accountRaw, accessState, itsaRaw)
    }

    /**
     * Invoking it retests authority for the account id it was built with.
     */
    class RefreshTokensLaunch(
        val mtd: MtdController,
        private val accountId: String
    ) {
        suspend operator fun invoke(cs: CoroutineScope) {
            mtd.checkAuthorityExpiredFor(accountId)
        }
    }

    /**
     * Adapts refreshUserApiTokens to the function reference that AccountSession.login takes.
     */
    class BearerTokenRefresher(val mtd: MtdController) {
        suspend fun refreshTokens(refreshToken: String): BearerTokens? {
            return mtd.refreshUserApiTokens(refreshToken)
        }
    }

    /**
     * On success the list is passed on. On failure a warning is posted and null is passed on, and
     * a null value is also passed on as null. The cast to Result is unchecked.
     */
    class UpdateResultCollector<T>(
        private val collector: FlowCollector<List<UpdateDetails>?>,
        private val controller: MtdController,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            var result: List<UpdateDetails>? = null

            (value as Result<List<UpdateDetails>>?)
                ?.onSuccess {
                    result = it
                }
                ?.onFailure {
                    AppMessage.emitWarn(controller.getEventsSink(), "Failure: ${it.message}")
                }

            collector.emit(result)
        }
    }

    /**
     * Wraps the source flow so that each collector gets an UpdateResultCollector.
     */
    class UpdateDetailsMapper(
        private val flow: Flow<Result<List<UpdateDetails>>?>,
        private val controller: MtdController,
    ) : Flow<List<UpdateDetails>?> {
        override suspend fun collect(collector: FlowCollector<List<UpdateDetails>?>) {
            flow.collect(UpdateResultCollector(collector, controller))
        }
    }

    /**
     * Wraps the mapped flow so that each value passes through UpdateFilterCollector with this
     * controller.
     */
    class UpdateDetailsFlow(
        private val flow: Flow<List<UpdateDetails>?>,
        private val controller: MtdController,
    ) : Flow<List<UpdateDetails>?> {
        override suspend fun collect(collector: FlowCollector<List<UpdateDetails>?>) {
            flow.collect(UpdateFilterCollector(collector, controller))
        }
    }
}
