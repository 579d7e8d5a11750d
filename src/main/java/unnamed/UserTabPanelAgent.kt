/*
 * Shows the active agent account, the client it acts for and the stored clients, and polls HMRC
 * while the tab is open. The client list comes from settingsRepository.clients, and the client
 * whose dialog is open comes from appModel.clientSignupState. Setting that state to a client opens
 * ManageClientAccountDialog, and setting it to null closes it. AddClientDialog builds a
 * ClientSettings carrying one SignupDetail per service and passes it to appModel.addClient. Every
 * action goes through appModel, and the panel redraws from the flows it collects.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail

/** How often the Agent tab asks HMRC about the invitations still followed. */
private const val INVITATION_POLL_MILLIS = 30_000L

/**
 * The Agent tab: the agent's clients with their authorisation for Income Tax and VAT, the client acted
 * for, adding a client and managing each client's invitations.
 */
@Composable
fun UserTabPanel(appModel: AppModel, activeAccount: ActiveAccount?, isOpen: Boolean) {
    // Null and empty both show "No clients yet"; orEmpty lets the loop skip a null list.
    val clients by appModel.settingsRepository.clients.collectAsState()
    // The client whose manage dialog is open; null means no dialog. It is held in appModel, not in
    // local state.
    val managed by appModel.clientSignupState.collectAsState()
    var addShown by remember { mutableStateOf(false) }
    // Null for an account without an agent, which shows only the prompt and skips polling.
    val agent = activeAccount?.agent
    // While the tab is open: the clients' state once, then the invitations' status every so often.
    LaunchedEffect(activeAccount?.topLevelAccount?.name, isOpen) {
        if (agent == null || !isOpen) return@LaunchedEffect
        // Runs once per start, before the first invitation sync.
        appModel.refreshClients()
        // Runs until the effect is cancelled, and delay is where cancellation takes effect. The
        // first sync runs at once, then again every 30 s: at 0 s, 30 s, 60 s and so on while the
        // tab stays open.
        while (true) {
            appModel.syncAllInvitations()
            delay(INVITATION_POLL_MILLIS)
        }
    }
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        // Caps the content at 1200 dp, and the surrounding Box centres it on wider windows.
        Column(Modifier.widthIn(max = 1200.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Returning ends the Column only; the manage and add dialogs below are still composed
            // when their state is set.
            if (activeAccount == null || agent == null) {
                Text("Select an agent account to manage clients")
                return@Column
            }
            Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                Column(Modifier.padding(16.dp, 8.dp, 32.dp, 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TitleLarge("Agent ${activeAccount.topLevelAccount.name}")
                        Spacer(Modifier.width(24.dp))
                        Text("ARN ${agent.asn}", fontSize = 18.sp)
                        Spacer(Modifier.weight(1f))
                        Button(modifier = Modifier.widthIn(min = 180.dp), onClick = { addShown = true }) { Text("Add Client") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank selectedClientName means no client is being acted for; the
                        // logout button below appears only when one is.
                        Text(if (agent.selectedClientName.isBlank()) "Not acting for a client" else "Acting for ${agent.selectedClientName}")
                        Spacer(Modifier.weight(1f))
                        if (agent.selectedClientName.isNotBlank()) {
                            Button(modifier = Modifier.widthIn(min = 180.dp), onClick = appModel::logoutClient, content = UserTabPanelSingletons.LogoutAgent)
                        }
                    }
                }
            }
            Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                Column(Modifier.padding(16.dp, 8.dp, 32.dp, 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TitleLarge("Clients")
                    if (clients.isNullOrEmpty()) Text("No clients yet")
                    clients.orEmpty().forEach { client ->
                        HorizontalDivider()
                        // Clients are matched to the selected one by name, so the name is what
                        // marks a row as active.
                        ClientRow(client, client.name == agent.selectedClientName,
                            onActFor = { appModel.selectClient(client.name) },
                            onManage = { appModel.clientSignupState.value = client })
                    }
                }
            }
        }
    }
    managed?.let { shown ->
        val client = clients?.find { it.name == shown.name } ?: shown
        ManageClientAccountDialog(
            clientAccount = client,
            authorisedServices = client.signupDetailMap.mapValues { it.value.hasAuthority },
            isTestMode = appModel.testMode(),
            onInviteClientForITSA = { appModel.inviteClient(client, "MTD-IT") },
            onInviteClientForVAT = { appModel.inviteClient(client, "MTD-VAT") },
            onAgentCancelsInvite = { id -> appModel.cancelInvitation(client, id) },
            onAgentDeauthorisesClient = { service -> appModel.deauthoriseClient(client, service) },
            onTestModeInviteResponse = { id, accept -> appModel.respondToInvitation(client, id, accept) },
            onDismiss = { appModel.clientSignupState.value = null },
        )
    }
    if (addShown) {
        AddClientDialog(
            isTestMode = appModel.testMode(),
            taxYear = activeAccount?.taxYear ?: DateFormatter.currentTaxYear(),
            onAdd = { settings, createTestClient ->
                appModel.addClient(settings, createTestClient)
                addShown = false
            },
            onDismiss = { addShown = false },
        )
    }
}

/**
 * One client: its name and identifiers, a status line per service it is signed up for, and its
 * Manage and Act-for buttons.
 */
@Composable
private fun ClientRow(client: ClientSettings, isActive: Boolean, onActFor: () -> Unit, onManage: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f)) {
            Text(client.name, fontSize = 18.sp)
            // Blank identifiers are dropped, so a client with only a VRN shows just that number,
            // with no stray comma.
            Text(listOf(client.nino, client.vrn).filter { it.isNotBlank() }.joinToString(", "), style = MaterialTheme.typography.bodySmall)
        }
        Column(Modifier.weight(1f)) {
            // Each lookup may return null, and then no line is shown for that service.
            SignupDetailLookup.getMtdItSignupDetail(client)?.let { Text("Income Tax: ${it.status.name}") }
            SignupDetailLookup.getMtdVatSignupDetail(client)?.let { Text("VAT: ${it.status.name}") }
        }
        OutlinedButton(onClick = onManage) { Text("Manage") }
        // Enabled only when this client is not already the active one and at least one of its
        // services has authority. Example: MTD-IT with no authority and MTD-VAT with authority
        // enables it.
        Button(onClick = onActFor, enabled = !isActive && client.signupDetailMap.values.any { it.hasAuthority }) {
            Text(if (isActive) "Acting for" else "Act for client")
        }
    }
}

/**
 * A client's name and identifiers with the known facts HMRC checks on an invitation (the postcode
 * for Income Tax, the VAT registration date for VAT); in test mode, a new HMRC test individual instead.
 */
@Composable
private fun AddClientDialog(
    isTestMode: Boolean,
    taxYear: String,
    onAdd: (ClientSettings, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field starts blank on each opening, because the dialog leaves composition when
    // addShown is cleared.
    var name by remember { mutableStateOf("") }
    var nino by remember { mutableStateOf("") }
    var postcode by remember { mutableStateOf("") }
    var supporting by remember { mutableStateOf(false) }
    var vrn by remember { mutableStateOf("") }
    var vatDate by remember { mutableStateOf("") }
    // Starts checked in test mode; the checkbox is drawn only in test mode, so outside it the
    // value stays false.
    var testClient by remember { mutableStateOf(isTestMode) }
    // A blank identifier counts as valid here, and the at-least-one rule in canAdd is what
    // requires an identifier.
    val ninoOk = nino.isBlank() || AgentPaths.isValidNino(nino)
    val vrnOk = vrn.isBlank() || AgentPaths.isValidVatNumber(vrn)
    // A test client skips all field checks. Otherwise a name and at least one valid identifier are
    // needed: name "A" with a blank NINO and an invalid VRN leaves Add disabled.
    val canAdd = testClient || (name.isNotBlank() && ninoOk && vrnOk && (nino.isNotBlank() || vrn.isNotBlank()))
    showAppDialog(
        title = "Add Client",
        width = 700.dp,
        height = 600.dp,
        onDismiss = onDismiss,
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                dialogButton("Cancel", onClick = onDismiss)
                dialogButton("Add", enabled = canAdd) {
                    // Applies to Income Tax only; the VAT detail below always gets an empty agent
                    // type.
                    val agentType = if (supporting) "supporting" else "main"
                    val details = if (testClient) {
                        // The test individual's postcode and VAT registration date become the known facts.
                        mapOf("MTD-IT" to SignupDetail(SignupDetail.SignupStatus.READY_FOR_INVITE, agentType),
                            "MTD-VAT" to SignupDetail(SignupDetail.SignupStatus.READY_FOR_INVITE))
                    } else buildMap {
                        // The postcode is stored as the Income Tax known fact, trimmed and
                        // upper-cased, so " ab1 2cd" becomes "AB1 2CD".
                        if (nino.isNotBlank()) put("MTD-IT", SignupDetail(SignupDetail.SignupStatus.READY_FOR_INVITE, agentType,
                            postcode.trim().uppercase(), clientType = "personal", clientIdType = "ni"))
                        // The VAT registration date is stored as the VAT known fact. The client
                        // type is "business" when no NINO was entered and "personal" when one was.
                        if (vrn.isNotBlank()) put("MTD-VAT", SignupDetail(SignupDetail.SignupStatus.READY_FOR_INVITE, "",
                            vatDate.trim(), clientType = if (nino.isBlank()) "business" else "personal", clientIdType = "vrn"))
                    }
                    // A test client keeps the default name and identifiers, and the testClient
                    // flag passed to onAdd tells appModel.addClient to create the individual.
                    val settings = if (testClient) ClientSettings(activeTaxYear = taxYear, signupDetailMap = details)
                    else ClientSettings(name.trim(), nino.trim().uppercase(), vrn.trim(), taxYear, signupDetailMap = details)
                    onAdd(settings, testClient)
                }
            }
        },
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isTestMode) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(testClient, onCheckedChange = { testClient = it })
                    Text("Create a new HMRC test client (Income Tax and VAT)")
                }
            }
            // Shown in both modes, because it sets the agent type for test clients too.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(supporting, onCheckedChange = { supporting = it })
                Text("Supporting agent for Income Tax (otherwise main agent)")
            }
            // Hidden fields keep their typed values, but Add ignores them while testClient is
            // checked.
            if (!testClient) {
                OutlinedTextField(name, { name = it }, label = { Text("Client name") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(nino, { nino = it }, label = { Text("NINO (Income Tax)") }, isError = !ninoOk, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(postcode, { postcode = it }, label = { Text("Client's postcode") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(vrn, { vrn = it }, label = { Text("VAT registration number") }, isError = !vrnOk, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(vatDate, { vatDate = it }, label = { Text("VAT registration date (yyyy-mm-dd)") }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
