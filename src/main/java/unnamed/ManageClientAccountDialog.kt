/*
 * Builds a dialog in which an agent manages one client's sign-ups for the MTD-IT and MTD-VAT
 * services. ManageClientAccountDialog puts an OK button in the title bar and hosts ClientPanel.
 * ClientPanel looks up each service's SignupDetail and shows a ServiceCard for it, with a text for
 * whether that service is authorised. ServiceCard picks its action buttons from the sign-up
 * status. Every action goes back to the caller through the callbacks passed down, and the
 * per-service invite and deauthorise callbacks are bound to their service here.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail

@Composable
fun ManageClientAccountDialog(
    clientAccount: ClientSettings,
    authorisedServices: Map<String, Boolean>,
    isTestMode: Boolean,
    onInviteClientForITSA: () -> Unit,
    onInviteClientForVAT: () -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    showAppDialog(
        title = "Manage Client Account",
        width = 1000.dp,
        height = 550.dp,
        onDismiss = onDismiss,
        titleContent = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The weighted spacer takes up all free width in the row, so the OK button sits at
                // its end.
                Spacer(modifier = Modifier.weight(1f))
                // OK calls the same onDismiss as closing the dialog, so both ways out take the
                // same path.
                dialogButton(stringResource(Res.string.ok), onClick = onDismiss)
            }
        },
        content = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 1200.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top
                ) {
                    // The arguments are passed by position, so they must follow ClientPanel's
                    // parameter order, which is not this function's order. onAgentCancelsInvite
                    // and onAgentDeauthorisesClient have the same (String) -> Unit type, so
                    // swapping them would still compile.
                    ClientPanel(
                        clientAccount, authorisedServices, isTestMode, onInviteClientForITSA,
                        onInviteClientForVAT, onTestModeInviteResponse,
                        onAgentCancelsInvite, onAgentDeauthorisesClient
                    )
                }
            }
        }
    )
}

/**
 * Shows the client name and one card per service side by side; the dialog passes its callbacks
 * through unchanged apart from binding the service key for deauthorisation.
 */
@Composable
fun ClientPanel(
    clientAccount: ClientSettings,
    authorisedServices: Map<String, Boolean>,
    isTestMode: Boolean,
    onInviteClientForITSA: () -> Unit,
    onInviteClientForVAT: () -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: (String) -> Unit,
) {
    // With no sign-up details at all, only a message is shown and no cards are built. A non-empty
    // map can still yield no card for a service if its lookup returns null.
    if (clientAccount.signupDetailMap.isEmpty()) {
        TitleLarge("No signup details!!")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            TitleLarge("Client: ${clientAccount.name}")
        }
        HorizontalDivider()
        // Each card, or the spacer in its place, has weight 1f, so the two columns share the width
        // equally. A client with only VAT keeps that card in the right half.
        Row (
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // MTD ITSA column
            SignupDetailLookup.getMtdItSignupDetail(clientAccount)?.let { signupDetail ->
                val authorisedStatus = authorisedServices["MTD-IT"]?.let { isAuth ->
                    if (isAuth) "Authorised for MTD-IT as ${signupDetail.agentType}" else "Not Authorised for MTD-IT"
                }
                // The authorised text is null when "MTD-IT" is missing from authorisedServices,
                // which the card shows as unknown; true shows the sign-up's agentType. The card's
                // no-argument deauthorise callback is bound to the "MTD-IT" key here.
                ServiceCard(
                    modifier = Modifier.weight(1f),
                    serviceName = "MTD-IT: ${clientAccount.nino}",
                    signupDetail = signupDetail,
                    authorisedStatus = authorisedStatus,
                    isTestMode = isTestMode,
                    onAgentInvitesClient = onInviteClientForITSA,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite,
                    onAgentDeauthorisesClient = { onAgentDeauthorisesClient("MTD-IT") }
                )
            } ?: Spacer(modifier = Modifier.weight(1f))

            // MTD VAT column
            SignupDetailLookup.getMtdVatSignupDetail(clientAccount)?.let { signupDetail ->
                val authorisedStatus = authorisedServices["MTD-VAT"]?.let { isAuth ->
                    if (isAuth) "Authorised for MTD-VAT" else "Not Authorised for MTD-VAT"
                }
                // Mirrors the MTD-IT card, but uses the VRN, the VAT invite callback and the
                // "MTD-VAT" key. An absent key gives the unknown text, and a true value gives no
                // agent type.
                ServiceCard(
                    modifier = Modifier.weight(1f),
                    serviceName = "MTD-VAT: ${clientAccount.vrn}",
                    signupDetail = signupDetail,
                    authorisedStatus = authorisedStatus,
                    isTestMode = isTestMode,
                    onAgentInvitesClient = onInviteClientForVAT,
                    onTestModeInviteResponse = onTestModeInviteResponse,
                    onAgentCancelsInvite = onAgentCancelsInvite,
                    onAgentDeauthorisesClient = { onAgentDeauthorisesClient("MTD-VAT") }
                )
            } ?: Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Shows one service's sign-up status and offers only the action that fits that status: cancel or
 * answer an invite, deauthorise, or invite.
 */
@Composable
fun ServiceCard(
    modifier: Modifier = Modifier,
    serviceName: String,
    signupDetail: SignupDetail,
    authorisedStatus: String?,
    isTestMode: Boolean,
    onAgentInvitesClient: () -> Unit,
    onTestModeInviteResponse: (String, Boolean) -> Unit,
    onAgentCancelsInvite: (String) -> Unit,
    onAgentDeauthorisesClient: () -> Unit,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = serviceName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Prints the enum constant's name as it is, e.g. INVITED.
            Text("Invitation Status: ${signupDetail.status.name}", style = MaterialTheme.typography.bodyMedium)
            // A null authorisedStatus means the service was absent from the caller's map.
            Text(authorisedStatus ?: "Authorised Status: Unknown", style = MaterialTheme.typography.bodyMedium)

            // A non-empty invitationRequestId counts as an existing invitation. The cancel and
            // test-mode answer callbacks are keyed by this id.
            val hasInvitation = signupDetail.invitationRequestId.isNotEmpty()

            when (signupDetail.status) {
                SignupDetail.SignupStatus.INVITED -> {
                    // An INVITED status with no request id shows no buttons, since there is no id
                    // to cancel or answer.
                    if (hasInvitation) {
                        // Agent can cancel the invitation
                        Button(onClick = { onAgentCancelsInvite(signupDetail.invitationRequestId) }) {
                            Text("Agent: cancel invite")
                        }
                        // The client-side accept and reject buttons appear only in test mode while
                        // AppConfig reports debug as not enabled. They call
                        // onTestModeInviteResponse with true to accept and false to reject.
                        if (!AppConfig.isDebugEnabled() && isTestMode) {
                            Button(onClick = { onTestModeInviteResponse(signupDetail.invitationRequestId, true) }) {
                                Text("Client: Accept Invite")
                            }
                            Button(onClick = {  onTestModeInviteResponse(signupDetail.invitationRequestId, false) }) {
                                Text("Client: Reject Invite")
                            }
                        }
                    }
                }
                // Both statuses offer only deauthorisation. The callback already carries its
                // service key, so the card passes no id.
                SignupDetail.SignupStatus.ACCEPTED, SignupDetail.SignupStatus.PARTIAL_AUTH -> {
                    // Agent can deauthorise an accepted or partially authorised client
                        Button(onClick = onAgentDeauthorisesClient) {
                            Text("Agent: Deauthorise Client")
                        }
                }
                else -> {
                    if (signupDetail.status != SignupDetail.SignupStatus.INVITED) {
                        // Show the invite button when there is no invitation or the invitation has ended
                        val isEnded = signupDetail.status == SignupDetail.SignupStatus.DEAUTHORISED ||
                                signupDetail.status == SignupDetail.SignupStatus.REJECTED ||
                                signupDetail.status == SignupDetail.SignupStatus.EXPIRED ||
                                signupDetail.status == SignupDetail.SignupStatus.CANCELLED
                        // Covers every status not handled above. Invite is offered when no request
                        // id exists, or when the status is one of the four ended ones even if an
                        // old id remains, e.g. REJECTED with an id shows the button. Any other
                        // status that still has an id shows nothing.
                        if (!hasInvitation || isEnded) {
                            Button(onClick = onAgentInvitesClient) {
                                Text("Agent: Invite Client")
                            }
                        }
                    }
                }
            }
        }
    }
}
