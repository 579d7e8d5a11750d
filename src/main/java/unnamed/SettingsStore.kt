/*
 * Keeps one user's app, account and client settings in state flows and stores them under that
 * user's settings folder. loadUser must run first: it sets the encryption key, and loadSettings
 * reads AppSettings.json, the account folders and, for an agent account, its client folders. The
 * save methods change the flows at once and queue the disk work on an IO scope that runs one task
 * at a time. awaitPendingWrites joins that queued work before any read that depends on disk. With
 * a non-empty key, records go to encrypted .dat files and older JSON files are migrated; otherwise
 * JSON is written.
 */
package unnamed

import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AppSettings
import uk.co.norviria.pcmtd.data.ClientSettings
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.absolutePathString
import kotlin.io.path.createParentDirectories
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.pcmtd.data.FilePair
import uk.co.norviria.pcmtd.data.FinalReturnConfig

/**
 * Picks the account whose name equals activeAccountName, or returns null when none matches. The
 * client is the one named by the account's agent selectedClientName; it is null when the account
 * has no agent or no client has that name.
 */
internal class SelectActiveSettings {
    suspend fun combine(
        appSettings: AppSettings,
        accounts: List<AccountSettings>,
        clients: List<ClientSettings>,
    ): ActiveAccount? {
        val account = accounts.find { it.name == appSettings.activeAccountName } ?: return null

        val client = clients.find { account.agent?.selectedClientName == it.name }

        return ActiveAccount(
            topLevelAccount = account,
            client = client,
        )
    }
}

/**
 * Deletes the path and everything under it when runSuspend is called, not when the object is
 * built.
 */
internal class DeleteRecursively(private val path: Path) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun runSuspend() {
        path.deleteRecursively()
    }
}

/**
 * Checks existence first, so a missing path is skipped without calling deleteRecursively.
 */
internal class DeleteIfExists(private val path: Path) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun runSuspend() {
        if (path.exists()) path.deleteRecursively()
    }
}

/**
 * Waits up to timeoutMillis for the children of stor.ioScope that exist when toList takes its
 * snapshot; jobs launched later are not waited for. On timeout the null result is dropped, so
 * runSuspend returns normally either way and the jobs keep running.
 */
internal class WithTimeout(private val timeoutMillis: Long, private val stor: SettingsStore) {
    suspend fun runSuspend() {
        withTimeoutOrNull(timeoutMillis) {
            stor.ioScope.coroutineContext.job.children.toList().joinAll()
        }
    }
}

/**
 * Runs block and logs "Completed <message>" at Info only when block returns without throwing. Any
 * Exception goes to stor.logError with the same message, so it is logged and emitted as an error
 * event instead of propagating.
 */
internal class LogCompletion(
    private val block: suspend () -> Unit,
    private val message: String,
    private val stor: SettingsStore
) {
    suspend fun runSuspend() {

        try {
            block()
            val text = "Completed $message"
            val tag = Log.tag
            if (Log.config.minLevel <= LogLevel.Info) {
                Log.processLog(LogLevel.Info, tag, null, text)
            }
        } catch (e: Exception) {
            stor.logError(message, e)
        }
    }
}

/**
 * A non-empty key selects the encrypted AccountSettings.dat and an empty one selects
 * AccountSettings.json. settings is a function, so the value saved is whatever it returns when
 * runSuspend runs, not when the object is built.
 */
internal class SaveAccountSettings(
    private val bytes: ByteArray,
    private val folder: Path,
    private val settings: () -> AccountSettings,
    private val stor: SettingsStore
) {
    suspend fun runSuspend() {
        if (bytes.isNotEmpty()) {
            val secrets = folder.resolve("AccountSettings.dat")
            EncryptedCborStore.write(secrets, settings(), AccountSettings.serializer(), bytes)
        } else {
            val plain = folder.resolve("AccountSettings.json")
            // The plain JSON file is written with the secret field blanked
            val sanitized = settings().copy(encRefreshToken = "")
            val text = stor.json.encodeToString(AccountSettings.serializer(), sanitized)
            stor.writeTextAtomically(plain, text)
        }
    }
}

/**
 * Makes the same choice between the encrypted ClientSettings.dat and ClientSettings.json, but the
 * JSON keeps every field of the client exactly as given.
 */
internal class SaveClientSettings(
    private val bytes: ByteArray,
    private val folder: Path,
    private val settings: ClientSettings,
    private val stor: SettingsStore
) {
    suspend fun runSuspend() {
        if (bytes.isNotEmpty()) {
            val secrets = folder.resolve("ClientSettings.dat")
            val plain = settings
            EncryptedCborStore.write(secrets, plain, ClientSettings.serializer(), bytes)
        } else {
            val plain = folder.resolve("ClientSettings.json")
            val text = stor.json.encodeToString(ClientSettings.serializer(), settings)
            stor.writeTextAtomically(plain, text)
        }
    }
}

/**
 * Uses String natural order (case-sensitive, by char code), the same order that saveClient gets
 * from sortedBy name.
 */
class ClientNameComparator : Comparator<ClientSettings> {
    override fun compare(first: ClientSettings, second: ClientSettings) =
        compareValues(first.name, second.name)
}

class SettingsFlowCollector(private val stor: SettingsStore)  {
    /**
     * With showShutdownDialog true, emitting emptyFlow returns at once with nothing sent.
     * Otherwise combine emits only after all three flows have a value. Because clients is filtered
     * for non-null, nothing is emitted while selectAccount has reset the client list to null.
     * activeSelection, by contrast, treats null clients as no client.
     */
    suspend fun collectFlow(collector: FlowCollector<ActiveAccount?>, showShutdownDialog: Boolean) {
        collector.emitAll(
            if (showShutdownDialog) emptyFlow() else combine(
                stor.appSettings,
                stor.accounts,
                stor.clients.filterNotNull()
            ) { appSettings, accounts, clients ->
                SelectActiveSettings().combine(appSettings, accounts, clients)
            }
        )
    }
}

/**
 * loadUser must be called before anything that resolves paths from settingsFolder, since reading
 * an unset lateinit throws. saveAppSettings checks isInitialized and then only updates the flow.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalPathApi::class, ExperimentalTime::class, ExperimentalUuidApi::class)
class SettingsStore {
  lateinit var settingsFolder: Path
  lateinit var userKey: String

  /**
   * Holds the raw key bytes; empty means no encryption. Every save and load path tests isNotEmpty
   * to choose between .dat and .json.
   */
  private var encryptionKey: ByteArray = ByteArray(0)

  /**
   * Error events and the Eagerly shared derived flows run here. SupervisorJob keeps one failed
   * child from cancelling the others.
   */
  private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
  /**
   * limitedParallelism(1) lets only one disk task run at once. awaitPendingWrites joins the
   * children of this scope's job, so disk work must be launched here to be waited for.
   */
  internal val ioScope =
    CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())
  /**
   * Holds the latest unwritten AppSettings text per path. A present key means a write task is
   * already scheduled, so later saves only replace the text.
   */
  private val pendingWrites = ConcurrentHashMap<Path, String>()

  /**
   * Files with unknown keys still decode. coerceInputValues turns nulls or unknown enum values for
   * properties that have defaults into those defaults.
   */
  internal val json =
    Json {
      prettyPrint = true
      ignoreUnknownKeys = true
      isLenient = true
      coerceInputValues = true
    }

  /**
   * The explicit backing field lets this class assign value while callers see a read-only
   * StateFlow.
   */
  val accounts: StateFlow<List<AccountSettings>>
    field = MutableStateFlow<List<AccountSettings>>(
      emptyList(),
    )
  /**
   * null means the selected account's clients are being reloaded: selectAccount sets null before
   * loadClients runs. An empty list means a non-agent account or no clients.
   */
  val clients: StateFlow<List<ClientSettings>?>
    field = MutableStateFlow<List<ClientSettings>?>(
      null,
    )
  val appSettings: StateFlow<AppSettings>
    field = MutableStateFlow(AppSettings())

  /**
   * While true, activeSelection emits null whatever the other flows hold.
   */
  private val loading = MutableStateFlow(false)

  /**
   * transformLatest cancels the inner combine whenever loading changes, and starts a fresh one
   * when it returns to false. Example: activeAccountName "A", account A whose agent selects "c1",
   * and clients null give ActiveAccount(A, null); once clients becomes [c1], this becomes
   * ActiveAccount(A, c1). No matching name gives null.
   */
  val activeSelection: StateFlow<ActiveAccount?> =
    loading
      .transformLatest<Boolean, ActiveAccount?> { isLoading ->
        if (isLoading) {
          emit(null)
        } else {
          // combine with accounts and clients to find the active account based on naming
          emitAll(
            combine(appSettings, accounts, clients) { app, accounts, clients ->
              val activeTopLevel = accounts.find { it.name == app.activeAccountName }
              activeTopLevel?.let { top ->
                val activeClient = clients?.find { it.name == top.agent?.selectedClientName }
                ActiveAccount(top, activeClient)
              }
            },
          )
        }
      }.stateIn(
        scope = mainScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
      )

  /**
   * filterNotNull keeps the last pairs when the selection turns null, so deselecting leaves the
   * previous account's pairs here. activeTaxYear below maps null to "" instead.
   */
  val filePairs: StateFlow<List<FilePair>> =
    activeSelection
      .filterNotNull()
      .map { it.dataSourcePairs }
      .stateIn(
        scope = mainScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList(),
      )

  val activeTaxYear: StateFlow<String> =
    activeSelection
      .map { it?.taxYear ?: "" }
      .stateIn(
        scope = mainScope,
        started = SharingStarted.Eagerly,
        initialValue = "",
      )

  /**
   * Holds "" when the active account has no client. Like filePairs, it keeps its last value while
   * the selection is null.
   */
  val activeClientName: StateFlow<String> =
    activeSelection
      .filterNotNull()
      .map { active ->
        active.client?.name ?: ""
      }.stateIn(
        scope = mainScope,
        started = SharingStarted.Eagerly,
        initialValue = "",
      )

  /**
   * MutableSharedFlow with no replay or buffer: emit waits for each collector, and with no
   * collectors the message is dropped.
   */
  private val mutableEvents = MutableSharedFlow<AppMessage>()
  val events: SharedFlow<AppMessage> = mutableEvents.asSharedFlow()

  /**
   * Background disk work goes through here so it runs in ioScope and is joined by
   * awaitPendingWrites. Any Exception becomes a log line and an error event, not a failed job.
   */
  private fun launchTask(
    desc: String,
    block: suspend () -> Unit,
  ): Job =
    ioScope.launch {
      try {
        block()
      } catch (e: Exception) {
        logError(desc, e)
      }
    }

  /**
   * The log gets the exception's full toString. The event text uses err.message and falls back to
   * the exception itself when the message is null.
   */
  internal fun logError(
    desc: String,
    err: Exception,
  ) {
    val msg = "Error $desc: $err"
    Log.e(msg)
    mainScope.launch { AppMessage.emitError(mutableEvents, "Error $desc: ${err.message ?: err}") }
  }

  /**
   * Deletes the JSON and its backup only after the .dat write succeeds, so a failed write leaves
   * the JSON for the next load to try again. Runs on the caller's thread during loading.
   */
  private fun <T> migrateToEncrypted(
    datPath: Path,
    jsonPath: Path,
    value: T,
    serializer: KSerializer<T>,
  ) {
    try {
      EncryptedCborStore.write(datPath, value, serializer, encryptionKey)
      deleteLegacyBackup(jsonPath)
      Log.i("Migrated $jsonPath to encrypted settings")
    } catch (e: Exception) {
      logError("migrating $jsonPath to encrypted settings", e)
    }
  }

  /**
   * The .bak name matches the one writeTextAtomically uses: AccountSettings.json pairs with
   * AccountSettings.bak. That file is removed only when it parses as a JSON object; any other
   * content is kept.
   */
  private fun deleteLegacyBackup(jsonPath: Path) {
    Files.deleteIfExists(jsonPath)
    val backupPath = jsonPath.resolveSibling(jsonPath.nameWithoutExtension + ".bak")
    if (Files.exists(backupPath) &&
      runCatching {
        json.parseToJsonElement(backupPath.readText()) is JsonObject
      }.getOrDefault(false)
    ) {
      Files.deleteIfExists(backupPath)
      Log.i("Deleted legacy plain-text backup $backupPath")
    }
  }

  /** Block until every queued settings write has reached disk. */
  fun awaitPendingWrites(timeout: Duration = 10.seconds) {
    // runBlocking blocks the calling thread until the snapshot of ioScope children finishes or the
    // timeout passes. A null from withTimeoutOrNull means the timeout hit; the writes themselves
    // are not cancelled. A debounced app settings write sleeps 200 ms before writing, so waiting
    // on one takes at least that long.
    if (runBlocking {
        withTimeoutOrNull(timeout) {
          ioScope.coroutineContext.job.children.toList().joinAll()
        }
      } == null
    ) {
      Log.w("Timed out waiting for pending settings writes")
    }
  }

  val deviceUuid: String
    get() = appSettings.value.deviceUUID

  /**
   * Missing windowParams falls back to 800 by 600, giving "width=800&height=600".
   */
  val windowQuery: String
    get() {
      val params = appSettings.value.windowParams
      return "width=${params?.width ?: 800}&height=${params?.height ?: 600}"
    }

  /**
   * The key is URL-safe Base64. An invalid string makes the decoder throw
   * IllegalArgumentException, which leaves loadUser without loading. A blank key turns encryption
   * off.
   */
  fun loadUser(
    userId: String,
    encryptionKey: String,
  ) {
    // Let queued writes finish before the key and settings folder change.
    awaitPendingWrites()

    // Assigned after the wait, so queued writes keep the key they captured: each save copies
    // encryptionKey into a local before launching.
    this.encryptionKey =
      if (encryptionKey.isNotBlank()) {
        Base64.getUrlDecoder().decode(encryptionKey)
      } else {
        Log.w("No settings encryption key for $userId - HMRC tokens will not be saved")
        ByteArray(0)
      }
    loadSettings(userId)
  }

  private fun loadSettings(userId: String) {
    userKey = "${ApplicationSettings.appName}=$userId"
    settingsFolder = appSettingsFolder(userId)
    val appSettings = loadAppSettings(settingsFolder)
    // testModeActive lives in the companion object, so this overwrites a value shared by every
    // instance.
    testModeActive = appSettings.isTestMode
    this.appSettings.value = appSettings

    val accountList = mutableListOf<AccountSettings>()
    val testAccountsRoot = settingsFolder.resolve("TestAccounts")
    val accountsRoot =
      if (appSettings.isTestMode) {
        testAccountsRoot
      } else {
        settingsFolder
      }

    // The first time TestAccounts is created, the account folders at the root are moved into it.
    if (!Files.exists(testAccountsRoot)) {
      // The directories are listed before TestAccounts is created, so it is not moved into itself.
      // Every directory directly under settingsFolder is moved, whatever mode is active. With
      // ATOMIC_MOVE, Files.move throws if it cannot rename atomically, and nothing here catches
      // that.
      val legacy = settingsFolder.listDirectoryEntries().filter { it.isDirectory() }
      Files.createDirectory(testAccountsRoot)
      legacy.forEach { account ->
        val target = testAccountsRoot.resolve(account.name)
        Files.move(
          account,
          target,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE,
        )
      }
    }

    // A folder that yields null is skipped and one that throws is logged, so one bad account does
    // not stop the rest from loading.
    val accountFolders = accountsRoot.listDirectoryEntries().filter { it.isDirectory() }
    for (accountFolder in accountFolders) {
      try {
        val datFile = accountFolder.resolve("AccountSettings.dat")
        val jsonFile = accountFolder.resolve("AccountSettings.json")
        // With a key: a readable .dat is used and the JSON and its plain backup are removed. If
        // read returns null, the JSON is loaded and migrated into .dat. If neither exists the
        // result is null and the account is skipped.
        val settings =
          if (encryptionKey.isNotEmpty()) {
            // .dat is the source of truth.
            EncryptedCborStore.read(datFile, AccountSettings.serializer(), encryptionKey)?.also {
              deleteLegacyBackup(jsonFile)
            } ?: loadAccountSettings(jsonFile)?.also {
              migrateToEncrypted(datFile, jsonFile, it, AccountSettings.serializer())
            }
          } else {
            loadAccountSettings(jsonFile)
          }
        if (settings != null) accountList.add(settings)
      } catch (e: Exception) {
        logError("loading account settings from $accountFolder", e)
      }
    }
    accounts.value = accountList

    // load selected account and clients
    val activeAccountName = appSettings.activeAccountName
    // If activeAccountName is blank, nothing below runs and clients keeps its current value.
    if (activeAccountName.isNotBlank()) {
      val activeAccount = accountList.find { it.name == activeAccountName }
      if (activeAccount != null) {
        if (activeAccount.agent != null) {
          loadClients(activeAccount)
        } else {
          clients.value = emptyList()
        }
      } else {
        Log.w("No account settings found for $activeAccountName")
        // selectAccount("") finds no account, because saveAccount rejects blank names. It saves an
        // empty activeAccountName and sets clients to an empty list.
        selectAccount("")
      }
    }
  }

  // Falls back to the settings of the most recently modified user folder.
  fun findRefreshToken(): String? {
    // The secure store is checked first. Only when it has nothing does the code wait for queued
    // writes and read AppSettings.json from the directory under appSettingsFolder() with the
    // latest modification time, which may not be the loaded user. With no such directory the
    // result is null.
    SecureTokenStore.readPassword("appRefreshToken")?.let { return it }
    awaitPendingWrites() // same-session read-back while the debounced write is queued
    return appSettingsFolder()
      .listDirectoryEntries()
      .filter { it.isDirectory() }
      .maxByOrNull { it.getLastModifiedTime() }
      ?.let { loadAppSettings(it).encAppRefreshToken }
  }

  /**
   * Prefers the secure store and falls back to the copy kept in app settings.
   */
  val appRefreshToken: String
    get() = SecureTokenStore.readPassword("appRefreshToken") ?: appSettings.value.encAppRefreshToken

  fun setAppRefreshToken(value: String) {
    // An empty value or a failed save clears the secure entry and keeps value in app settings. A
    // successful save stores "" there, so the token lives in one place. App settings are saved
    // only when the kept copy changes. Example: if the save succeeds and encAppRefreshToken is
    // already "", no write is queued.
    val ok = value.isNotEmpty() && SecureTokenStore.savePassword("appRefreshToken", value)
    if (!ok) SecureTokenStore.deletePassword("appRefreshToken")
    val stored = if (ok) "" else value
    if (appSettings.value.encAppRefreshToken != stored) {
      saveAppSettings(appSettings.value.copy(encAppRefreshToken = stored))
    }
  }

  fun saveAppSettings(settings: AppSettings) {
    // The flow is updated before the folder check, so the in-memory value changes even when
    // nothing can be written.
    appSettings.value = settings
    if (!::settingsFolder.isInitialized) {
      Log.w("App settings not saved to file as no user settings folder has been loaded")
      return
    }
    writeAppSettings(settingsFolder, settings)
  }

  private fun writeAppSettings(
    folder: Path,
    settings: AppSettings,
  ) {
    val path = folder.resolve("AppSettings.json")
    val content = json.encodeToString(AppSettings.serializer(), settings)
    // put returns null only when no write is pending for path, so only the first save in a burst
    // launches a task. Example: saves at 0, 50 and 150 ms queue one task, which at 200 ms writes
    // the 150 ms text. Because remove runs before the write, a save that arrives during the write
    // starts a new task.
    if (pendingWrites.put(path, content) == null) {
      launchTask("saving app settings") {
        delay(writeDebounce)
        pendingWrites.remove(path)?.let { writeTextAtomically(path, it) }
      }
    }
  }

  private fun accountFolder(accountName: String): Path {
    // Each character outside letters, digits, dot, underscore and hyphen becomes "_", so "A B/C"
    // maps to "A_B_C", and "a b" and "a_b" share a folder.
    val safeName = accountName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    return if (isTestMode) {
      settingsFolder.resolve("TestAccounts").resolve(safeName)
    } else {
      settingsFolder.resolve(safeName)
    }
  }

  /**
   * The result is the client's folder inside the account folder; callers resolve
   * ClientSettings.dat or .json inside it.
   */
  private fun clientSettingsPath(
    account: AccountSettings,
    fileName: String,
  ): Path {
    val accountFolder = accountFolder(account.name)
    val safeFileName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    return accountFolder.resolve(safeFileName)
  }

  fun saveAccount(account: AccountSettings) {
    if (account.name.isBlank()) {
      mainScope.launch { AppMessage.emitError(mutableEvents, "Account name cannot be blank") }
      return
    }

    // A blank activeTaxYear becomes the current tax year. lastUsedDays is stamped only when nino
    // is set, as whole days since the Unix epoch: 86,400,000 ms gives 1.
    val toSave =
      account
        .copy(activeTaxYear = account.activeTaxYear.ifBlank { DateFormatter.currentTaxYear() })
        .let { settings ->
          if (settings.nino.isNotBlank()) {
            settings.copy(lastUsedDays = Clock.System.now().toEpochMilliseconds().milliseconds.inWholeDays.toInt())
          } else {
            settings
          }
        }

    // Replaces the entry by name and appends, so a re-saved account moves to the end. The flow
    // changes before the disk write lands.
    accounts.value = accounts.value.filter { it.name != toSave.name } + toSave

    val folderPath = accountFolder(toSave.name)
    // The folder and key are captured now, so the queued write uses the values current at save
    // time.
    val key = encryptionKey
    launchTask("saving settings for account ${toSave.name}") {
      if (key.isNotEmpty()) {
        EncryptedCborStore.write(folderPath.resolve("AccountSettings.dat"), toSave, AccountSettings.serializer(), key)
      } else {
        writeTextAtomically(
          folderPath.resolve("AccountSettings.json"),
          json.encodeToString(AccountSettings.serializer(), toSave.copy(encRefreshToken = "")),
        )
      }
    }
  }

  fun saveActiveClient(
    clientSettings: ClientSettings,
    activeAccount: ActiveAccount,
  ) {
    // Nothing is saved unless the active account has an agent.
    activeAccount.takeIf { it.hasAgent } ?: return
    saveClient(activeAccount.topLevelAccount, clientSettings)
  }

  fun saveClient(
    account: AccountSettings,
    clientSettings: ClientSettings,
  ) {
    if (clientSettings.name.isBlank()) {
      mainScope.launch { AppMessage.emitError(mutableEvents, "Client name cannot be blank") }
      return
    }

    // A null list counts as empty, so a save during reload creates a list. The result replaces by
    // name and stays sorted by name.
    clients.update { current ->
      (current.orEmpty().filter { it.name != clientSettings.name } + clientSettings)
        .sortedBy { it.name }
    }

    val clientPath = clientSettingsPath(account, clientSettings.name)
    val key = encryptionKey
    launchTask("saving settings for client ${clientSettings.name}") {
      if (key.isNotEmpty()) {
        EncryptedCborStore.write(clientPath.resolve("ClientSettings.dat"), clientSettings, ClientSettings.serializer(), key)
      } else {
        writeTextAtomically(
          clientPath.resolve("ClientSettings.json"),
          json.encodeToString(ClientSettings.serializer(), clientSettings),
        )
      }
    }
  }

  private fun deleteClient(
    account: AccountSettings,
    clientSettings: ClientSettings,
  ) {
    if (clientSettings.name.isBlank()) {
      mainScope.launch { AppMessage.emitError(mutableEvents, "Client name cannot be blank") }
      return
    }

    // The client leaves the flow at once; its folder is deleted later on ioScope.
    clients.update { current -> current.orEmpty().filter { it.name != clientSettings.name } }

    val clientPath = clientSettingsPath(account, clientSettings.name)
    launchTask("deleting settings for client ${clientSettings.name}") { clientPath.deleteRecursively() }
  }

  /**
   * The pairs go to the client record when a client is active, otherwise to the account. Nothing
   * happens when there is no selection; setActiveTaxYear and updateFinalReturnConfig follow the
   * same routing.
   */
  fun updateFilePairs(pairs: List<FilePair>) {
    val active = activeSelection.value ?: return
    if (active.client != null) {
      saveClient(
        active.topLevelAccount,
        active.client.copy(dataSourcePairs = pairs),
      )
    } else {
      saveAccount(active.topLevelAccount.copy(dataSourcePairs = pairs))
    }
  }

  fun setActiveTaxYear(taxYear: String) {
    val active = activeSelection.value ?: return
    if (active.client != null) {
      saveClient(
        active.topLevelAccount,
        active.client.copy(activeTaxYear = taxYear),
      )
    } else {
      saveAccount(active.topLevelAccount.copy(activeTaxYear = taxYear))
    }
    Log.i("Changed active tax year to $taxYear for ${active.displayName}")
  }

  /**
   * Entries are keyed by the record's own activeTaxYear. Adding a pair whose key already exists
   * replaces it, so there is one config per tax year.
   */
  fun updateFinalReturnConfig(config: FinalReturnConfig) {
    val active = activeSelection.value ?: return
    if (active.client != null) {
      val client = active.client
      saveClient(
        active.topLevelAccount,
        client.copy(
          finalReturnConfigs =
            client.finalReturnConfigs.orEmpty() +
              (client.activeTaxYear to config),
        ),
      )
    } else {
      val account = active.topLevelAccount
      saveAccount(
        account.copy(
          finalReturnConfigs =
            account.finalReturnConfigs.orEmpty() +
              (account.activeTaxYear to config),
        ),
      )
    }
    Log.i("Updated Final return config for ${active.displayName}")
  }

  fun upsertFilePair(filePair: FilePair) {
    val active = activeSelection.value ?: return
    // The old entry with the same fileName is removed and the new one appended, so an updated pair
    // moves to the end.
    updateFilePairs(active.dataSourcePairs.filterNot { it.fileName == filePair.fileName } + filePair)
  }

  fun removeFilePair(fileName: String) {
    val active = activeSelection.value ?: return
    updateFilePairs(active.dataSourcePairs.filterNot { it.fileName == fileName })
  }

  /**
   * An unknown name selects "" (no account), and nothing happens when the name is already active.
   * Setting clients to null makes SettingsFlowCollector wait for the reload. loadClients then
   * waits on the app settings write just queued, so it blocks for at least the 200 ms debounce.
   */
  fun selectAccount(name: String) {
    val topLevelAccount = accounts.value.find { it.name == name }
    val selectName = topLevelAccount?.name ?: ""
    if (selectName != appSettings.value.activeAccountName) {
      // reset clients flow to null - the update is incomplete until loaded
      clients.value = null
      saveAppSettings(appSettings.value.copy(activeAccountName = selectName))
      if (topLevelAccount?.agent != null) {
        loadClients(topLevelAccount)
      } else {
        clients.value = emptyList()
      }
    }
  }

  fun setLoading(value: Boolean) {
    loading.value = value
  }

  fun setTestMode(
    isTestMode: Boolean,
    userId: String,
  ) {
    // Nothing happens when the mode is unchanged. Otherwise the account name is cleared, so no
    // account from the old mode stays selected, and loadSettings re-reads the accounts from the
    // other root.
    if (isTestMode != appSettings.value.isTestMode) {
      saveAppSettings(
        appSettings.value.copy(
          isTestMode = isTestMode,
          activeAccountName = "",
        ),
      )
      // Let the queued app settings write land before loadSettings reads it back.
      awaitPendingWrites()
      loadSettings(userId)
    }
  }

  /**
   * Unlike saveActiveClient, no agent check is made here.
   */
  fun updateActiveClient(settings: ClientSettings) {
    val active = activeSelection.value ?: return
    saveClient(active.topLevelAccount, settings)
  }

  fun setAgentName(name: String) {
    val active = activeSelection.value ?: return
    val topLevelAccount = active.topLevelAccount
    // Nothing happens if the active account has no agent.
    val currentAgent = topLevelAccount?.agent ?: return

    // A blank name clears the selected client and a name matching a loaded client selects it. Any
    // other name, or clients still null, changes nothing. Only the account is saved;
    // activeSelection picks up the new client through the accounts flow.
    val newAgentSettings =
      when {
        name.isBlank() -> currentAgent.copy(selectedClientName = "")
        clients.value?.any { it.name == name } == true -> currentAgent.copy(selectedClientName = name)
        else -> null
      }

    if (newAgentSettings != null) {
      saveAccount(topLevelAccount.copy(agent = newAgentSettings))
    }
  }

  fun deleteAccount(accountName: String) {
    if (accountName.isBlank()) return
    val current = accounts.value
    val updated = current.filter { it.name != accountName }
    // If the list size is unchanged, no account had that name, so nothing is deleted or saved.
    if (updated.size == current.size) return
    accounts.value = updated
    val folder = accountFolder(accountName)
    launchTask("deleting account $accountName") { folder.deleteRecursively() }
    if (accountName == appSettings.value.activeAccountName) {
      saveAppSettings(appSettings.value.copy(activeAccountName = ""))
    }
  }

  fun getAllClients(): List<ClientSettings> {
    // Same-session calls read files written via the save queue.
    awaitPendingWrites()
    // Reads from disk rather than the clients flow, across every agent account. Only .dat files
    // are read, with the current key, and a client is kept only when nino is set and lastUsedDays
    // is above 0.
    return accounts.value
      .filter { it.agent != null }
      .flatMap { account ->
        accountFolder(account.name)
          .listDirectoryEntries()
          .filter { it.isDirectory() }
          .mapNotNull { clientPath ->
            EncryptedCborStore
              .read(
                clientPath.resolve("ClientSettings.dat"),
                ClientSettings.serializer(),
                encryptionKey,
              )?.takeIf { it.nino.isNotBlank() && it.lastUsedDays > 0 }
          }
      }
  }

  /**
   * Does not throw: a missing, unreadable or undecodable file yields defaults with a new random
   * UUID, and those defaults are not written here. A file that decodes with a blank deviceUUID
   * gets one, and the update is queued for writing.
   */
  private fun loadAppSettings(folderPath: Path): AppSettings {
    val filePath = folderPath.resolve("AppSettings.json")
    try {
      if (filePath.exists()) {
        val text = filePath.readText()
        val settings = runCatching { json.decodeFromString(AppSettings.serializer(), text) }.getOrNull()
        if (settings != null) {
          Log.i("Loaded App settings file: $filePath")
          // Add UUID if missing
          if (settings.deviceUUID.isBlank()) {
            val updated = settings.copy(deviceUUID = Uuid.random().toString())
            Log.w { ">>> App settings file UUID is blank, generating new UUID: ${updated.deviceUUID} <<<" }
            writeAppSettings(folderPath, updated)
            return updated
          } else {
            return settings
          }
        }
      }
    } catch (e: Exception) {
      Log.e("Error loading App settings file: $e")
    }
    Log.w("Failed to load App settings file: $filePath")
    return AppSettings(deviceUUID = Uuid.random().toString())
  }

  private fun loadAccountSettings(settingsPath: Path): AccountSettings? {
    try {
      if (settingsPath.exists()) {
        val text = settingsPath.readText()
        // The return inside onSuccess leaves the function with the settings. A decode failure is
        // logged and falls through to null; only an empty activeTaxYear is filled in.
        runCatching {
          json.decodeFromString(AccountSettings.serializer(), text)
        }.onSuccess { settings ->
          Log.i("Loaded account settings file: ${settingsPath.absolutePathString()}")
          // Apply default values
          return settings.copy(
            activeTaxYear = settings.activeTaxYear.ifEmpty { DateFormatter.currentTaxYear() },
          )
        }.onFailure { e ->
          Log.e("Failed to load settings for $settingsPath: ${e.message}")
        }
      }
    } catch (e: Exception) {
      Log.e("Error loading account settings file: $e")
    }
    return null
  }

  private fun loadClients(account: AccountSettings) {
    // Disk is authoritative here: any pending write must land before we read.
    awaitPendingWrites()
    // Each folder follows the same fallback as account loading: .dat, else migrated JSON, else
    // skipped.
    val accountFolder = accountFolder(account.name)
    val clientList = mutableListOf<ClientSettings>()
    val clientFolders =
      accountFolder
        .listDirectoryEntries()
        .filter { it.isDirectory() }
    for (clientFolder in clientFolders) {
      try {
        val datFile = clientFolder.resolve("ClientSettings.dat")
        val jsonFile = clientFolder.resolve("ClientSettings.json")
        val settings =
          if (encryptionKey.isNotEmpty()) {
            EncryptedCborStore.read(datFile, ClientSettings.serializer(), encryptionKey)?.also {
              deleteLegacyBackup(jsonFile)
            } ?: loadClientSettings(jsonFile)?.also {
              migrateToEncrypted(datFile, jsonFile, it, ClientSettings.serializer())
            }
          } else {
            loadClientSettings(jsonFile)
          }
        if (settings != null) clientList.add(settings)
      } catch (e: Exception) {
        logError("loading client settings from $clientFolder", e)
      }
    }
    // The list keeps the order the folders were listed in, not sorted; saveClient sorts it later.
    clients.value = clientList
  }

  private fun loadClientSettings(filePath: Path): ClientSettings? {
    try {
      if (filePath.exists()) {
        val text = filePath.readText()
        runCatching {
          json.decodeFromString(ClientSettings.serializer(), text)
        }.onSuccess { settings ->
          Log.i("Loaded client settings file: ${filePath.absolutePathString()}")
          return settings.copy(
            activeTaxYear = settings.activeTaxYear.ifEmpty { DateFormatter.currentTaxYear() },
          )
        }.onFailure { e ->
          Log.e("Failed to load settings for $filePath: ${e.message}")
        }
      }
    } catch (e: Exception) {
      Log.e("Error loading client settings file: $e")
    }
    return null
  }

  // Writes a .new file beside the target, then swaps it into place keeping a .bak copy.
  internal fun writeTextAtomically(
    target: Path,
    text: String,
  ) {
    // Example: AccountSettings.json gives AccountSettings.new and AccountSettings.bak in the same
    // folder. createParentDirectories makes the account folder on its first save.
    val stem = target.nameWithoutExtension
    val newPath = target.parent.resolve("$stem.new")
    val bakPath = target.parent.resolve("$stem.bak")
    newPath.createParentDirectories()
    newPath.writeText(text)
    swapFiles(newPath, target, bakPath)
  }

  val isTestMode: Boolean
    get() = appSettings.value.isTestMode

  companion object {
    /**
     * Starts true and keeps that value until loadSettings copies a user's isTestMode into it.
     */
    var testModeActive = true
      private set

    var debugEnabled = false
      private set

    // Trailing-edge debounce window: a burst of saves writes once, with the
    // final state.
    private val writeDebounce = 200.milliseconds
  }

}
