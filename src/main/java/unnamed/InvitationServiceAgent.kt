package unnamed

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.openFileSaver
import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import java.nio.file.Path
import java.time.LocalDate

// The model's actions for the Agent tab (clients, invitations, authorisation), the Test Settings tab
// and About's data export.

/** The agent's settings and the active account, or null when the active account is not an agent. */
private fun InvitationService.agentContext(): Pair<AgentSettings, ActiveAccount>? {
    val account = activeAccount().value ?: return null
    return (account.agent ?: return null) to account
}

/** The stored copy of the client named [name] (saves replace the settings a screen holds). */
private fun InvitationService.latestClient(name: String): ClientSettings? =
    settingsRepository.clients.value?.find { it.name == name }

/** Adds a client to the agent; in test mode, with [createTestAccount] and no name, a new HMRC test individual. */
fun InvitationService.addClient(settings: ClientSettings, createTestAccount: Boolean) {
    val account = activeAccount().value?.takeIf { it.hasAgent } ?: return
    scope.launch { sendInvitationsJob(settings, createTestAccount, account) }
}

/** Acts for the client named [name]; a blank name logs out of the client. */
fun InvitationService.selectClient(name: String) = settingsRepository.setAgentName(name)

fun InvitationService.logoutClient() = settingsRepository.setAgentName("")

/** Keeps the client shown by the Manage Client dialog in step with its saved settings. */
fun InvitationService.updateAgentClient(agentSettings: AgentSettings, settings: ClientSettings) {
    if (clientSignupState.value?.name == settings.name) clientSignupState.value = settings
}

/** Asks HMRC for the status of each invitation of [settings] still followed, and saves what changed. */
suspend fun InvitationService.syncInvitations(settings: ClientSettings) {
    val (agent, account) = agentContext() ?: return
    AgentInvitationSync(latestClient(settings.name) ?: settings, this, agent, account).runInScope()
    latestClient(settings.name)?.let { updateAgentClient(agent, it) }
}

/** Polls the invitations of all the agent's clients. */
suspend fun InvitationService.syncAllInvitations() {
    settingsRepository.clients.value.orEmpty().forEach { syncInvitations(it) }
}

/** Invites the client for [service] ("MTD-IT" or "MTD-VAT"), then reads the invitation's status. */
fun InvitationService.inviteClient(settings: ClientSettings, service: String) {
    val (agent, account) = agentContext() ?: return
    scope.launch {
        if (service == "MTD-IT") ItsaInvitationPoster(settings, this@inviteClient, agent, account)(this)
        else VatInvitationPoster(settings, this@inviteClient, agent, account)(this)
        syncInvitations(settings)
    }
}

/** Cancels the agent's pending invitation [invitationId] of the client. */
fun InvitationService.cancelInvitation(settings: ClientSettings, invitationId: String) {
    val (agent, _) = agentContext() ?: return
    scope.launch {
        taxApiClient.cancelAgentInvitation(agent, invitationId)
            .onSuccess { logInfo("Cancelled the invitation to ${settings.name}") }
            .onFailure { logError("Failed to cancel the invitation to ${settings.name} : $it") }
        syncInvitations(settings)
    }
}

/** Ends the agent's authorisation by the client for [service]. */
fun InvitationService.deauthoriseClient(settings: ClientSettings, service: String) {
    val (agent, account) = agentContext() ?: return
    val detail = settings.signupDetailMap[service] ?: return
    scope.launch {
        deauthoriseClientJob(service, detail, if (service == "MTD-IT") settings.nino else settings.vrn, agent, settings, account)
        latestClient(settings.name)?.let { updateAgentClient(agent, it) }
    }
}

/** Test mode: the client accepts or rejects the invitation, as HMRC's sandbox lets a test client do. */
fun InvitationService.respondToInvitation(settings: ClientSettings, invitationId: String, accept: Boolean) {
    scope.launch {
        taxApiClient.respondToAgentInvitation(invitationId, accept)
            .onSuccess { logInfo("Test client ${settings.name} ${if (accept) "accepted" else "rejected"} the invitation") }
            .onFailure { logError("Failed to answer the invitation for ${settings.name} : $it") }
        syncInvitations(settings)
    }
}

/** Reads each authorised client's Income Tax and VAT state again, after [delayMillis]. */
fun InvitationService.refreshClients(delayMillis: Long = 0) {
    val (_, account) = agentContext() ?: return
    val clients = settingsRepository.clients.value.orEmpty()
    clientsFlow.value = clients
    scope.launch { InvitationService.ClientStateRefresher(delayMillis, clients, this@refreshClients, account).runSuspend(this) }
}

/** Chooses the NINO that the account's own actions are for. */
fun InvitationService.selectNino(nino: String) {
    ninoState.value = nino
}

/** Runs one test-support submission for the dialog's progress, then asks for the data again. */
private fun InvitationService.submitTestSupport(description: String, block: suspend () -> Result<String>) =
    sendAndRefresh(block, { "Success: $description" }) { "Failed: $description : ${it.message}" }

/** Test Settings: creates a test business for the active account's NINO. */
fun InvitationService.selectOption(detail: CreateBusinessDetailsInput) {
    val nino = activeAccount().value?.nino?.takeIf { it.isNotBlank() } ?: return logError("A test business needs an account with a NINO")
    submitTestSupport("create the test business ${detail.tradingName.ifBlank { detail.typeOfBusiness }} for $nino") {
        taxApiClient.createTestBusiness(nino, detail)
    }
}

/** Test Settings: sets the test ITSA status of the active account for its tax year. */
fun InvitationService.submitItsaStatus(detail: IndividualItsaStatus.StatusDetail) {
    val account = activeAccount().value?.takeIf { it.nino.isNotBlank() } ?: return logError("An ITSA status needs an account with a NINO")
    submitTestSupport("amend the test ITSA status of ${account.nino} for ${account.taxYear} to ${detail.status}") {
        taxApiClient.amendTestItsaStatus(account.nino, account.taxYear, listOf(detail)).map { detail.status }
            // The status shown (menu, Home) is HMRC's as it now stands.
            .onSuccess { mtdController().itsaStatusState.value = taxApiClient.getItsaStatus(account.nino, account.taxYear) }
    }
}

/** Test Settings: deletes the HMRC sandbox's test data for the active account's NINO. */
fun InvitationService.deleteTestData() {
    val account = activeAccount().value?.takeIf { it.nino.isNotBlank() } ?: return logError("Deleting test data needs an account with a NINO")
    submitTestSupport("delete the test data for ${account.nino}") {
        taxApiClient.deleteTestData(account.nino).map { account.nino }
            // The status shown (menu, Home) is HMRC's as it now stands.
            .onSuccess { mtdController().itsaStatusState.value = taxApiClient.getItsaStatus(account.nino, account.taxYear) }
    }
}

/** About: writes the app's data folder to a zip file that the user chooses. */
suspend fun InvitationService.zipAppDataFolder() {
    val folder: Path = settingsRepository.settingsFolder
    settingsRepository.awaitPendingWrites()
    val target = FileKit.openFileSaver(suggestedName = "PcMTD-data-${LocalDate.now()}", extension = "zip") ?: return
    runCatching { AppDataZip.zipFolder(folder, target.file.toPath()) }
        .onSuccess { logInfo("Exported ${it.size} files of ${folder} to ${target.file}") }
        .onFailure { logError("Failed to export the data folder to ${target.file} : $it") }
}
