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

internal class SelectActiveSettings {
    suspend fun combine(
        appSettings: AppSettings,
        accounts: List<AccountSettings>,
        clients: List<ClientSettings>,
    ): ActiveAccount? {
        // Returns null when no account has the active name, including when the list is empty.
        val account = accounts.find { it.name == appSettings.activeAccountName } ?: return null

        // The client is null when the account has no agent or no client has the selected name.
        val client = clients.find { account.agent?.selectedClientName == it.name }

        return ActiveAccount(
            account = account,
            client = client,
        )
    }
}

internal class DeleteRecursively(private val path: Path) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun runSuspend() {
        path.deleteRecursively()
    }
}

internal class DeleteIfExists(private val path: Path) {
    @OptIn(ExperimentalPathApi::class)
    suspend fun runSuspend() {
        if (path.exists()) path.deleteRecursively()
    }
}

internal class WithTimeout(private val timeoutMillis: Long, private val stor: SettingsStore) {
    suspend fun runSuspend() {
        withTimeoutOrNull(timeoutMillis) {
            // Only the children running at this moment are awaited, and jobs started afterwards
            // are not. On timeout this returns without an exception.
            stor.ioScope.coroutineContext.job.children.toList().joinAll()
        }
    }
}

internal class LogCompletion(
    private val block: suspend () -> Unit,
    private val message: String,
    private val stor: SettingsStore
) {
    suspend fun runSuspend() {

        // Failures in the block are logged rather than rethrown, so one failed task does not stop
        // the caller.
        try {
            block()
            val text = "Completed $message"
            val tag = Log.tag
            if (Log.config.minLevel <= LogLevel.Info) {
                Log.processLog(LogLevel.Info, tag, null, text)
            }
        } catch (e: Exception) {
            stor.logFailure(message, e)
        }
    }
}

internal class SaveAccountSettings(
    private val bytes: ByteArray,
    private val folder: Path,
    private val settings: () -> AccountSettings,
    private val stor: SettingsStore
) {
    suspend fun runSuspend() {
        // An empty key selects the plain JSON file. Any other key selects the encrypted file.
        if (bytes.isNotEmpty()) {
            val secrets = folder.resolve("AccountSettings.dat")
            // The settings are read at write time, so the latest values are saved.
            EncryptedCborStore.write(secrets, settings(), AccountSettings.serializer(), bytes)
        } else {
            val plain = folder.resolve("AccountSettings.json")
            // The plain JSON file is written with the secret field blanked
            val sanitized = settings().copy(password = "")
            val text = stor.json.encodeToString(AccountSettings.serializer(), sanitized)
            stor.writeSettingsFile(plain, text)
        }
    }
}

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
            stor.writeSettingsFile(plain, text)
        }
    }
}

class ClientNameComparator : Comparator<ClientSettings> {
    override fun compare(first: ClientSettings, second: ClientSettings) =
        compareValues(first.name, second.name)
}

class SettingsFlowCollector(private val stor: SettingsStore)  {
    suspend fun collectFlow(collector: FlowCollector<ActiveAccount?>, showShutdownDialog: Boolean) {
        // While the shutdown dialog is shown, this emits nothing and returns at once.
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
