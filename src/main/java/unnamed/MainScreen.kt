/*
 * Builds the desktop application's window tree: renderKoinApp logs startup, deletes old installer
 * executables from the settings folder, then starts a Koin context whose modules supply the
 * MtdController and AppModel that renderRoot uses. renderRoot picks a startup window or the main
 * app window from the controller's settings, login, account and HMRC access flows, and recomposes
 * into the other window as those flows change. Small effect classes tie cleanup to composition:
 * leaving it stops Koin and closes the controller. A launched check exits when another instance is
 * running, and in the main window size and position changes are debounced and saved through the
 * controller.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date

import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.compose.resources.painterResource
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.core.context.stopKoin
import org.koin.dsl.koinConfiguration

import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.loadWindowSettings
import uk.co.norviria.pcmtd.getPreAppWindowState

object MainScreen {
    /**
     * Returned from a DisposableEffect keyed on Unit, so dispose runs only when renderRoot leaves
     * composition and tears down the Koin context that renderKoinApp started.
     */
    class KoinStopEffect : DisposableEffectResult {
        override fun dispose() {
            stopKoin()
        }
    }

    /**
     * Closes the injected controller when renderRoot leaves composition, so the controller lives
     * exactly as long as the root composable.
     */
    class SettingsDisposeEffect(private val controller: MtdController) : DisposableEffectResult {
        override fun dispose() {
            controller.close()
        }
    }

    /**
     * Shares exitFlag with renderRoot, which reads it as alreadyRunning to swap the startup screen
     * for the already-running panel.
     */
    class DuplicateInstanceCheck(
        private val instanceGuard: MutableState<SingleInstanceGuard>,
        private val scope: ApplicationScope,
        private val controller: MtdController,
        private val exitFlag: MutableState<Boolean>,
    ) {
        suspend fun runCheck(coroutineScope: CoroutineScope) {
            // true when another instance already holds the single-instance port
            if (instanceGuard.value.bindSingleInstancePort(50551)) {
                // Each log call is guarded by the configured minimum level, so its message string
                // is only built when it would be kept.
                if (Log.config.minLevel <= LogLevel.Error) {
                    Log.processLog(LogLevel.Error, Log.tag, null, "Application is already running, so terminating this instance")
                }
                // The flag is set before the delay so the startup window can recompose and show
                // the panel before the application exits.
                exitFlag.value = true
                delay(2000.milliseconds)
                scope.exitApplication()
            }
            // Runs once the port check has finished.
            controller.refreshUser()
        }
    }

    /**
     * Started from the already-running panel, as a later exit path to the one in
     * DuplicateInstanceCheck.
     */
    class ExitAfterDelay(private val scope: ApplicationScope) {
        suspend fun runDelayedExit(coroutineScope: CoroutineScope) {
            delay(8000.milliseconds)
            scope.exitApplication()
        }
    }

    class WindowStateSaver(private val state: WindowState, private val controller: MtdController) {
        /**
         * Both flows are launched into the caller's scope and this function returns at once, so
         * they stop only when the LaunchedEffect that owns the scope is cancelled.
         */
        suspend fun runWindowSaver(coroutineScope: CoroutineScope) {
            // The debounce saves only after five seconds without a size change, so a drag-resize
            // writes once rather than on every frame.
            snapshotFlow { state.size }
                .debounce(5000.milliseconds)
                .onEach { controller.saveWindowState(state) }
                .launchIn(coroutineScope)

            // Unspecified positions are dropped, so a window that has not yet been placed never
            // overwrites the saved position.
            snapshotFlow { state.position }
                .filter { it.isSpecified }
                .debounce(5000.milliseconds)
                .onEach { controller.saveWindowState(state) }
                .launchIn(coroutineScope)
        }
    }

    /**
     * The value passed to the application entry point: it receives the ApplicationScope that every
     * exitApplication call below uses.
     */
    val appContentLambda: @Composable (ApplicationScope) -> Unit = { scope ->
        renderKoinApp(scope)
    }

    /**
     * Registers the three modules the Koin context resolves from; koinInject in renderRoot fails
     * for any type they do not provide.
     */
    private fun configureKoin(application: org.koin.core.KoinApplication) {
        application.modules(
            coreModule,
            dataModule,
            appModule
        )
    }

    @Composable
    private fun renderRoot(scope: ApplicationScope) {
        DisposableEffect(Unit) {
            KoinStopEffect()
        }
        val controller = koinInject<MtdController>()
        DisposableEffect(Unit) {
            SettingsDisposeEffect(controller)
        }

        val alreadyRunning = remember { mutableStateOf(false) }
        // Remembered so the same guard instance, and whatever port it binds, is kept across
        // recompositions.
        val instanceGuard = remember { mutableStateOf(SingleInstanceGuard()) }
        LaunchedEffect(Unit) {
            DuplicateInstanceCheck(instanceGuard, scope, controller, alreadyRunning).runCheck(this)
        }
        // Toasts (such as an update on offer) join the messages that the windows show.
        LaunchedEffect(Unit) { controller.eventsSharedState.collect { controller.logMessages.add(it) } }

        // Only StartupScreen's onExitStartup clears this, and nothing here sets it back, so the
        // startup screen is left once per composition of renderRoot.
        var showStartUp by remember { mutableStateOf(true) }
        val appSettings = controller.appSettings.collectAsState()
        val hmrcAccess = controller.hmrcAuthStatus.collectAsState()
        val activeUser = controller.loginSessionFlow.collectAsState()
        val activeAccount = controller.accountFlow.collectAsState()
        // A blank active account name means no account has been chosen yet, which holds the
        // startup window open.
        val showSelectAccountDialog = appSettings.value.activeAccountName.isBlank()
        val appIcon = painterResource(Res.drawable.app_100pc_mtd_filled_32)
        // With no account loaded this is false, so a missing account is caught by the checks
        // beside it rather than here.
        val requiresGrant = activeAccount.value?.isIncomplete(hmrcAccess.value) ?: false

        // Any one of the four conditions keeps the startup window; the main window appears only
        // when the user has left startup, is logged in, has an account chosen and that account is
        // complete for the current HMRC access.
        if (showStartUp || requiresGrant || showSelectAccountDialog || activeUser.value == null) {
            if (Log.config.minLevel <= LogLevel.Info) {
                Log.processLog(LogLevel.Info, Log.tag, null, "in startup screen because showStartUp: $showStartUp, requiresGrant: $requiresGrant, hmrcAccess: ${hmrcAccess.value}, showSelectAccountDialog: $showSelectAccountDialog, activeUser: ${activeUser.value != null}")
            }
            Window(
                onCloseRequest = { scope.exitApplication() },
                state = getPreAppWindowState(),
                title = controller.appName,
                icon = appIcon,
                content = {
                    AppTheme {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            // While alreadyRunning is true the startup screen is never shown, so
                            // no login or account flow starts in a duplicate instance.
                            if (alreadyRunning.value) {
                                alreadyRunningPanel()
                                LaunchedEffect(true) {
                                    ExitAfterDelay(scope).runDelayedExit(this)
                                }
                            } else {
                                if (Log.config.minLevel <= LogLevel.Info) {
                                    Log.processLog(LogLevel.Info, Log.tag, null, "Showing startup screen")
                                }
                                StartupScreen(
                                    controller = controller,
                                    activeUser = activeUser.value,
                                    activeAccount = activeAccount.value,
                                    hmrcAccess = hmrcAccess.value,
                                    onExitStartup = { showStartUp = false },
                                    onExitApp = { scope.exitApplication() }
                                )
                            }
                            AlertMessages(controller)
                        }
                    }
                }
            )
        } else {
            // Injected only in this branch, so the AppModel is not resolved while the startup
            // window is up.
            val appModel = koinInject<AppModel>()
            // The settings are read once, when this branch enters composition, so a later save of the
            // window's place cannot switch loadWindowSettings to its other rememberWindowState call.
            // Because the LaunchedEffect below is keyed on windowState, a new instance would restart the saver.
            val windowState = loadWindowSettings(remember { appSettings.value })
            Window(
                onCloseRequest = { scope.exitApplication() },
                state = windowState,
                title = controller.appName,
                icon = appIcon,
                content = {
                    LaunchedEffect(windowState) {
                        // Keyed on windowState, so the saver restarts only if a different state
                        // object is built.
                        WindowStateSaver(windowState, controller).runWindowSaver(this)
                    }
                    AppTheme {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            if (Log.config.minLevel <= LogLevel.Info) {
                                Log.processLog(LogLevel.Info, Log.tag, null, "Showing app screen")
                            }
                            // On screen there are no print margins; PrintUtil provides its own while printing.
                            CompositionLocalProvider(LocalPrintControl provides PrintControl()) {
                                AppScreen(appModel, onExitApp = { scope.exitApplication() })
                            }
                            AlertMessages(controller)
                        }
                    }
                }
            )
        }
    }

    /** The controller's kept messages in the alert dialog, while there are any; dismissing it clears them. */
    @Composable
    private fun AlertMessages(controller: MtdController) {
        if (controller.logMessages.isNotEmpty()) DisplayAlertMessages(controller.logMessages) { controller.logMessages.clear() }
    }

    @Composable
    private fun renderKoinApp(scope: ApplicationScope) {
        ApplicationSettings.configureAppName("100PcMTD")
        // An empty path resolves against the process working directory, which is logged as where
        // the application was started from.
        val startPath = Paths.get("").toAbsolutePath()
        // Formats as day, abbreviated month name and four-digit year, joined by hyphens.
        val formatter = SimpleDateFormat("dd-MMM-yyyy")
        if (Log.config.minLevel <= LogLevel.Info) {
            Log.processLog(LogLevel.Info, Log.tag, null, "100PcMTD version ${MtdController.appVersion()} is starting up on ${formatter.format(Date.from(Instant.now()))} from $startPath\"")
        }

        // These steps run in the composable body rather than in an effect, so they repeat whenever
        // renderKoinApp recomposes; the glob matches executables whose names begin with 100Pc in
        // the settings folder.
        val fileNames = appSettingsFolder().listDirectoryEntries("100Pc*.exe")
        fileNames.forEach { path ->
            try {
                if (Log.config.minLevel <= LogLevel.Info) {
                    Log.processLog(LogLevel.Info, Log.tag, null, "Purging old installer file ${path.name}")
                }
                Files.delete(path)
            } catch (e: Exception) {
                if (Log.config.minLevel <= LogLevel.Error) {
                    Log.processLog(LogLevel.Error, Log.tag, null, "Failed to delete file ${path.name}: ${e.message}")
                }
            }
        }

        // Koin is started here before renderRoot composes, so every koinInject below resolves from
        // this context, which the KoinStopEffect stops on disposal.
        KoinApplication(koinConfiguration { configureKoin(this) }) {
            renderRoot(scope)
        }
    }
}
