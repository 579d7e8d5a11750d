/*
 * Chooses one of four start-up panels from the state it is given: sign-in while no user is
 * present, the account chooser while no account is active or a change was asked for, the HMRC
 * authority step while the account is incomplete, and otherwise a summary with Continue. The
 * controller's and settings store's flows are collected as Compose state, so each new value
 * recomposes the screen and may switch the panel. Button handlers only call store or controller
 * methods or set local flags, and the resulting state changes decide the next panel.
 * Service-downtime and info-message dialogs are drawn after the column so they sit on top of it.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Shown in the start-up window when another copy of the app already holds the single-instance port. */
@Composable
fun alreadyRunningPanel() {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("The app is already running.", style = MaterialTheme.typography.headlineSmall)
        Text("Switch to the open window. This one closes by itself.")
    }
}

/**
 * The start-up window's content. It leads through signing in to the vendor account, choosing or
 * creating an HMRC account and granting HMRC authority where the account needs it, then leaves
 * through [onExitStartup].
 */
@Composable
fun StartupScreen(
    controller: MtdController,
    activeUser: AccountSession?,
    activeAccount: ActiveAccount?,
    hmrcAccess: HmrcAccessScope?,
    onExitStartup: () -> Unit,
    onExitApp: () -> Unit,
) {
    // Coroutines launched here by button handlers belong to this composition and are cancelled
    // when StartupScreen leaves it.
    val scope = rememberCoroutineScope()
    val store = controller.settingsStore
    // Each collected value below recomposes the screen when it changes, which is how results of
    // store and controller calls reach the panels.
    val appSettings by store.appSettings.collectAsState()
    val accounts by store.accounts.collectAsState()
    val authState by controller.authStateState.collectAsState()
    val status by controller.serviceStatus.collectAsState()
    // Forces the chooser even when an account is active; the "Choose another account" buttons set
    // it, and dismissing, selecting or creating an account clears it.
    var chooseAccount by remember { mutableStateOf(false) }
    // Ids of info messages dismissed in this session, held only in memory; ids dismissed for good
    // are kept in appSettings.seenInfoMessages instead.
    var seenMessages by remember { mutableStateOf(setOf<Int>()) }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(controller.appName, style = MaterialTheme.typography.headlineMedium)
        // The first true branch wins, so an open chooser hides the authority step, and the
        // authority step is shown only once a user and an account are both present.
        when {
            // This panel stays until the caller passes a non-null activeUser; nothing in it
            // switches the screen by itself.
            activeUser == null -> SignInPanel(controller, onExitApp)

            activeAccount == null || chooseAccount -> {
                Text("Signed in as ${activeUser.email}")
                // With no active account the first half of the condition stays true, so dismissing
                // the chooser leaves it on screen until an account is selected or created.
                SelectAccountDialog(
                    activeAccountName = appSettings.activeAccountName,
                    availableAccounts = accounts,
                    isTestMode = appSettings.isTestMode,
                    onDismiss = { chooseAccount = false },
                    onAccountDeleted = { store.deleteAccount(it) },
                    onAccountSelected = { store.selectAccount(it); chooseAccount = false },
                    onCreateAccount = { store.saveAccount(it); store.selectAccount(it.name); chooseAccount = false },
                    onCreateTestAccount = { services ->
                        scope.launch {
                            // A null result saves nothing and keeps the chooser open; otherwise
                            // the new account is saved, then selected by its name.
                            controller.createTestUser(services)?.let { store.saveAccount(it); store.selectAccount(it.name); chooseAccount = false }
                        }
                    },
                    onCreateTestAgent = {
                        scope.launch {
                            controller.createTestAgent()?.let { store.saveAccount(it); store.selectAccount(it.name); chooseAccount = false }
                        }
                    },
                    onTestModeSelected = { store.setTestMode(it, activeUser.safeEmail) },
                    onLogout = { controller.logout(); onExitApp() },
                )
            }

            // Reached only with a signed-in user, an active account and the chooser closed.
            activeAccount.isIncomplete(hmrcAccess) -> {
                Text("Account: ${activeAccount.displayName}${if (appSettings.isTestMode) " (test mode)" else ""}")
                // A service is listed when the account carries its identifier and access to it is
                // not confirmed; a null hmrcAccess counts as no access. Example: a NINO, a blank
                // VRN, no agent and hmrcAccess null give ["Income Tax"], shown as "Income Tax".
                val needs = listOfNotNull(
                    "Income Tax".takeIf { activeAccount.nino.isNotBlank() && hmrcAccess?.itsaAccess != true },
                    "VAT".takeIf { activeAccount.vrn.isNotBlank() && hmrcAccess?.vatAccess != true },
                    "Agent services".takeIf { activeAccount.hasAgent && hmrcAccess?.agentAccess != true },
                )
                // UNKNOWN shows a spinner, GRANTING shows the browser prompt, and any other state
                // lists the missing services together with the last failure message, if there is
                // one.
                when (authState) {
                    MtdController.AuthState.UNKNOWN -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Checking HMRC authority...")
                    }
                    MtdController.AuthState.GRANTING ->
                        Text("Sign in to HMRC in your browser to grant authority. This window carries on once HMRC returns.")
                    else -> {
                        Text("This account needs your authority for HMRC to share: ${needs.joinToString()}.")
                        hmrcAccess?.failureMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled while a grant is in progress, so a second grant cannot be started
                    // over the first.
                    Button(
                        onClick = { scope.launch { controller.grantHmrcAuthority(activeAccount) } },
                        enabled = authState != MtdController.AuthState.GRANTING,
                    ) { Text("Grant HMRC authority") }
                    // Sets the flag that the second branch of the when tests, which reopens the
                    // chooser.
                    OutlinedButton(onClick = { chooseAccount = true }) { Text("Choose another account") }
                    OutlinedButton(onClick = onExitApp) { Text("Exit") }
                }
            }

            else -> {
                // Final branch: the account needs nothing more, and Continue hands control to
                // onExitStartup.
                Text("Signed in as ${activeUser.email} (${activeUser.licenceType})")
                Text("Account: ${activeAccount.displayName}${if (appSettings.isTestMode) " (test mode)" else ""}")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = onExitStartup) { Text("Continue") }
                    OutlinedButton(onClick = { chooseAccount = true }) { Text("Choose another account") }
                }
            }
        }
    }
    // Composed last, so they show above the account chooser.
    status?.downtime?.let { downtime ->
        ServiceStatusDialog(downtime) { controller.serviceStatus.value = status?.copy(downtime = null) }
    }
    // Shows one message at a time: the first one not dismissed in this session or for good.
    // Example: messages 1 and 2, with 1 stored as seen, show 2; once 2 is dismissed, nothing is
    // shown.
    status?.infoMessages?.firstOrNull { it.id !in seenMessages && it.id !in appSettings.seenInfoMessages }?.let { message ->
        InfoMessageDialog(message) { id ->
            seenMessages = seenMessages + message.id
            // A message dismissed for good (its id handed back) stays away after a restart.
            if (id == message.id) store.saveAppSettings(appSettings.copy(seenInfoMessages = appSettings.seenInfoMessages + id))
        }
    }
}

/**
 * Collects an email and a password, then calls controller.signIn in a coroutine and shows either a
 * spinner or the failure message.
 */
@Composable
private fun SignInPanel(controller: MtdController, onExitApp: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Fields live only as long as this panel is composed, so they start empty after each sign-out.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Sign in to your account")
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.width(360.dp))
    OutlinedTextField(
        password, { password = it }, label = { Text("Password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp),
    )
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // busy is set and the old error is cleared before the coroutine starts, so the button is
        // disabled and the old message is gone at once.
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // A failed result shows its message, or "Sign-in failed" when the exception
                    // has none; busy is reset after success and failure alike.
                    controller.signIn(email, password).onFailure { error = it.message ?: "Sign-in failed" }
                    busy = false
                }
            },
            enabled = !busy && email.isNotBlank(),
        ) { Text("Sign in") }
        OutlinedButton(onClick = onExitApp) { Text("Exit") }
        if (busy) CircularProgressIndicator()
    }
}
