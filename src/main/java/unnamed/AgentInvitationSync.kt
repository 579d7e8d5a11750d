/*
 * Checks each stored signup detail that still has an invitation request id against the invitation
 * fetched through the service's tax API client. Each fetch becomes a body and status pair. That
 * pair either updates the detail's signup status, clears its request id on a not-found answer, or
 * ends as a logged failure. Every change is saved at once through the settings repository under
 * the client's top-level account.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AgentInvitation
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail

class AgentInvitationSync(
    private val settings: ClientSettings,
    private val service: InvitationService,
    private val agentSettings: AgentSettings,
    private val client: ActiveAccount
) {
    suspend fun runInScope() {
        // Details with an empty request id are skipped, so one cleared after a not-found answer is
        // not fetched again here.
        val pending = settings.signupDetailMap
            .filterValues { it.invitationRequestId.isNotEmpty() }
        // Carries every change made so far in this run, so each save includes the earlier updates;
        // copying from settings each time would drop them.
        var latest = settings
        for ((businessId, detail) in pending) {
            // A successful fetch is paired with OK. An HmrcApiException becomes its own body and
            // status, and any other error stays a failure that reaches the log below.
            service.taxApiClient.getAgentInvitation(
                agentSettings,
                detail.invitationRequestId
            ).map { it.bodyText to HttpStatusCode.OK }.recoverCatching {
                // HMRC's refusal (such as 404 for an unknown invitation) is answered below by its status
                if (it is HmrcApiException) it.body to it.status else throw it
            }.mapCatching { (text, status) ->
                if (status.isSuccess()) {
                    val invitation = service.taxApiClient.json.decodeFromString<AgentInvitation>(text)
                    Log.i { "Get Agent invitation for ${settings.name} of type ${invitation.description}" }
                    // Nothing is saved when the stored status already matches.
                    if (detail.status != invitation.signupStatus) {
                        // A detail that already has authority is not moved back to INVITED, though
                        // a change to any other status is still saved.
                        if (detail.hasAuthority
                            && invitation.signupStatus == SignupDetail.SignupStatus.INVITED
                        ) {
                            Log.w { "Ignoring invitation for ${settings.name} change to ${invitation.status} as already authorised" }
                        } else {
                            val updated = detail.copy(status = invitation.signupStatus)
                            latest = latest.copy(signupDetailMap = latest.signupDetailMap + (businessId to updated))
                            service.settingsRepository.saveClient(
                                client.topLevelAccount,
                                latest
                            )
                        }
                    }
                } else {
                    if (status == HttpStatusCode.NotFound) {
                        // The invitation is gone, so its request id is forgotten
                        val cleared = detail.copy(invitationRequestId = "")
                        latest = latest.copy(signupDetailMap = latest.signupDetailMap + (businessId to cleared))
                        service.settingsRepository.saveClient(
                            client.topLevelAccount,
                            latest
                        )
                    } else {
                        // Any other unsuccessful status becomes a failure whose message holds the
                        // status and body.
                        throw Exception("$status $text")
                    }
                }
            }.onFailure {
                // Failures from fetching, decoding or saving are logged for that business, and the
                // loop goes on to the next one.
                service.logError("Failed to get agent invitation request for client '${settings.name}' : $it")
            }
        }
    }
}
