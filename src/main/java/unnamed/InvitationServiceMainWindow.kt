package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.FilePair
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.NiReturnsState
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/** The signed-in user, replaced by a fresh copy when the licence is checked again, and HMRC's ITSA status of the account. */
class StatusChecker(private val controller: MtdController, scope: CoroutineScope) {
    private val refreshed = MutableStateFlow<AccountSession?>(null)
    val session: StateFlow<AccountSession?> = merge(controller.loginSessionFlow, refreshed.filterNotNull())
        .stateIn(scope, SharingStarted.Eagerly, controller.loginSessionFlow.value)

    fun statusCheckResult(): StateFlow<Result<IndividualItsaStatus>?> = controller.itsaStatusState

    /** Checks the licence again with the vendor; true once the user holds one. A refusal reads as none yet. */
    suspend fun refreshLicence(): Boolean {
        val fresh = runCatching { session.value?.refreshLicence() }.getOrNull() ?: return false
        refreshed.value = fresh
        return fresh.isLicensed
    }
}

/** The prompts the main window shows for the model: the password of an encrypted workbook. */
class Prompts(private val password: StateFlow<String>) {
    fun passwordPrompt(): StateFlow<String> = password
}

/** A change the folder watcher saw: the file's path and the kind of change. */
data class FileChange(val path: String, val kind: String)

/** Watches the folders of the data files and reports each change of a file in them. */
class FolderWatcher {
    private var service: WatchService? = null
    private val folders = mutableListOf<String>()
    private val mutableChanges = MutableSharedFlow<FileChange>(extraBufferCapacity = 16)
    val changes: SharedFlow<FileChange> = mutableChanges

    fun currentFolders(): List<String> = synchronized(folders) { folders.toList() }

    /** Stops watching every folder. */
    fun refresh() = synchronized(folders) {
        service?.close()
        service = null
        folders.clear()
    }

    fun watch(paths: Array<String>) = synchronized(folders) {
        val watcher = service ?: FileSystems.getDefault().newWatchService().also { service = it; poll(it) }
        paths.forEach {
            Paths.get(it).register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY)
            folders.add(it)
        }
    }

    private fun poll(watcher: WatchService) = Thread {
        runCatching {
            while (true) {
                val key = watcher.take()
                key.pollEvents().forEach { event -> mutableChanges.tryEmit(FileChange(event.context().toString(), event.kind().name())) }
                key.reset()
            }
        }
    }.apply { isDaemon = true }.start()
}

// The main window's reads, under the names its screens call them.
fun InvitationService.users(): StateFlow<AccountSession?> = sessionChecker.session
fun InvitationService.statusChecker(): StatusChecker = sessionChecker
fun InvitationService.prompts() = Prompts(passwordPromptState)
fun InvitationService.message(): StateFlow<String?> = ninoState
fun InvitationService.property(): StateFlow<String> = settingsRepository.activeTaxYear
fun InvitationService.ieReturns(): StateFlow<InvitationService.ActionChoice> = loadingState
fun InvitationService.propertyLosses(): StateFlow<NiReturnsState?> = niReturnsState
fun InvitationService.businessIes() = vatState
fun InvitationService.businessDetails(): StateFlow<BalanceState?> = saAccountState
fun InvitationService.dataFiles(): StateFlow<List<FilePair>> = settingsRepository.filePairs
fun InvitationService.itsaFinalStatus() = dataFiles()
fun InvitationService.sheetTitles(): StateFlow<Map<String, String>> = dataImporter.sources
fun InvitationService.itsaObligations() = sheetTitles()
fun InvitationService.itsaSummaries(): StateFlow<UkPropertyAnnualData?> = ukPropertyAnnualState
fun InvitationService.itsaPropsCris(): StateFlow<PropertyAllowances?> = foreignPropertyAnnualState
fun InvitationService.viewport(): StateFlow<Map<String, LossesAndClaimsData?>?> = lossesAndClaimsState
fun InvitationService.guiState(): StateFlow<AdjustableSummaries?> = adjustableSummariesState
fun InvitationService.tabItems(): StateFlow<List<NavSection>> = tabItemsState
fun InvitationService.selectedTabItem(): StateFlow<NavSection> = selectedTabState
fun InvitationService.selectedBusiness(): StateFlow<BusinessDetailExtended?> = selectedBusinessState
fun InvitationService.selectedClient(): StateFlow<ClientSettings?> = selectedClientState
fun InvitationService.pickerRequests(): SharedFlow<InvitationService.LicenceBlocked> = lifecycleFlow
fun InvitationService.storage(): Path = settingsRepository.settingsFolder
fun InvitationService.dataSource(): SettingsStore = settingsRepository

/** The data files were read: something can be prepared from them. */
fun InvitationService.canSubmit(): Boolean = loadingState.value == InvitationService.ActionChoice.LOADED
/** In HMRC's sandbox a period may be prepared before it starts. */
fun InvitationService.isReady(): Boolean = testMode()

fun InvitationService.selectTab(section: NavSection) {
    selectedTabState.value = section
}

/** Opens the chosen business tab's detail report. */
fun InvitationService.loadSelectedBusiness() {
    selectedBusinessState.value = selectedBusinessDetail.value
}

fun InvitationService.showMessage(message: String) = logInfo(message)
fun InvitationService.showError(message: String) = logError(message)

/** Signs out of the vendor account; the start screen shows again. */
fun InvitationService.closePanel() = mtdController().logout()

/** Resets the chosen account's HMRC authority; the start screen asks for it again. */
fun InvitationService.resetHmrcAuthority() {
    activeAccount().value?.let { mtdController().resetHmrcAuthority(it) }
}

suspend fun InvitationService.fetchFPHeaders() {
    taxApiClient.validateFraudPreventionHeaders()
        .onSuccess { result ->
            result.errors.forEach { logError("Fraud prevention headers ${it.code}: ${it.message} ${it.headers}") }
            result.warnings.forEach { logWarning("Fraud prevention headers ${it.code}: ${it.message} ${it.headers}") }
            if (result.errors.isEmpty() && result.warnings.isEmpty()) {
                AppMessage.emitAlert(mtdController().eventsSink, "Fraud prevention headers are valid: ${result.message}")
            }
        }
        .onFailure { logError("Failed to validate the fraud prevention headers: ${it.message}") }
}

suspend fun InvitationService.pickFiles(): Result<List<String>> = FilePickerPathsLoader()()

fun InvitationService.reloadData() {
    reloadRequests.tryEmit(Unit)
}

/** The password of the workbook asked for: kept (encrypted) with the file, which then loads again; null skips it. */
fun InvitationService.loadFileWithPassword(password: String?) {
    val file = passwordPromptState.value
    passwordPromptState.value = ""
    if (password != null && file.isNotBlank()) dataImporter.addFile(file, password)
}

/** Adds the data files of a folder (workbooks, OpenDocument and CSV/TSV files) to the account's data files. */
fun InvitationService.onDirectoryPicked(folder: Path) {
    val known = dataFiles().value
    val added = folder.listDirectoryEntries()
        .filter { it.isRegularFile() && it.extension.lowercase() in DATA_FILE_EXTENSIONS && known.none { f -> f.fileName == it.toString() } }
        .sorted()
        .map { FilePair(it.toString(), "") }
    settingsRepository.updateFilePairs(known + added)
}

private val DATA_FILE_EXTENSIONS = setOf("xlsx", "xlsm", "xls", "ods", "fods", "csv", "tsv")

/** Reads the Self Assessment account of the chosen account again. */
fun InvitationService.refreshSaAccount() {
    val account = activeAccount().value?.takeIf { it.nino.isNotBlank() } ?: return
    scope.launch { saAccountState.value = loadSaAccount(account) }
}

private suspend fun InvitationService.loadSaAccount(account: ActiveAccount): BalanceState = coroutineScope {
    val today = kotlin.time.Clock.System.now().toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault()).date
    val from = kotlinx.datetime.LocalDate(today.year - 1, today.month, 1)
    AccountSummaryLambda(this@loadSaAccount, account, today, from).runAndGet(this)
}

/**
 * Loads the account's data files into the repository ([InvitationService.loadedData]) when the account, its tax year or its
 * files change, on Reload and on each refresh (a watched file changed), then follows the files' folders; a new account, once
 * HMRC authority is in place, also has its HMRC data read again by each area (refreshSignal) and its Self Assessment account read.
 */
@OptIn(FlowPreview::class)
internal suspend fun InvitationService.runDataLoader() = coroutineScope {
    // One save gives several change events: one refresh once they stop, so the file is read whole.
    launch { FilteredFlow(folderWatcher.changes, this@runDataLoader).debounce(1000).collect(WatchedFileCollector(this@runDataLoader)) }
    launch {
        // Each time HMRC authority comes into place: a newly chosen account is connected afresh from UNKNOWN (ConnectSetupAction),
        // so it is read once its own authority is tested or granted, never with the authority of the account before it. The signal,
        // not the state, tells it: a quick switch between two authorised accounts may pass UNKNOWN unseen.
        mtdController().authorisedSignal.collect {
            saAccountState.value = null
            refreshSignal.emit(Unit)
            refreshSaAccount()
        }
    }
    refreshSaAccount()
    val known = mutableSetOf<String>()
    // On a change of the account, its tax year or its files, not of its other settings (such as the final return's answers).
    merge(activeAccount().distinctUntilChangedBy { it?.keyData to it?.dataSourcePairs }, reloadRequests, refreshSignal).debounce(300).collectLatest {
        val account = activeAccount().value
        loadedData.value = null
        if (account == null) {
            loadingState.value = InvitationService.ActionChoice.START_UP
            return@collectLatest
        }
        val files = account.dataSourcePairs
        loadingState.value = InvitationService.ActionChoice.LOADING
        val loaded = withContext(Dispatchers.IO) { dataImporter.loadPairs(files, account.nino) }
        loadedData.value = loaded
        passwordPromptState.value = dataImporter.status.value
        loadingState.value = if (loaded.isSuccess) InvitationService.ActionChoice.LOADED else InvitationService.ActionChoice.FAILED
        loaded.onFailure { logError("Failed to load the data files: ${it.message}") }
        val watched = mutableSetOf<String>()
        WatchedFoldersCollector(known, this@runDataLoader, watched).handleFiles(files)
        known.clear()
        known.addAll(watched)
    }
}

/** The tabs of [account]: Home, then Agent, Income Tax, VAT and Test Settings where they apply, then one per business. */
internal fun InvitationService.navSections(account: ActiveAccount?, returns: NiReturnsState?): List<NavSection> = buildList {
    add(NavSection.HomeTab)
    if (account == null) return@buildList
    if (account.hasAgent) add(NavSection.AgentTab)
    if (account.nino.isNotBlank()) add(NavSection.IncomeTaxTab)
    if (account.vrn.isNotBlank()) add(NavSection.VatTab)
    if (testMode()) add(NavSection.TestSettingsTab)
    returns?.businessData?.summaries?.forEach { add(NavSection.BusinessRefId(it.businessId, it.tradingName.ifBlank { it.typeOfBusiness })) }
}
