/*
 * Posts an agent invitation for a client's MTD income tax signup and, on success, stores the
 * returned request id. It reads the MTD-IT signup detail, logs at Info, and calls the owner's tax
 * API client. It then saves the updated settings and passes them to the owner's agent client
 * update.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.ClientSettings

internal class ItsaInvitationPoster(
    private val settings: ClientSettings,
    private val owner: InvitationService,
    private val agentSettings: AgentSettings,
    private val client: ActiveAccount
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without an MTD-IT signup detail there is nothing to invite, so this returns before
        // logging or any network call.
        val signupMtdItDetail = SignupDetailLookup.getMtdItSignupDetail(settings) ?: return
        val message = "Inviting client ${settings.name} as ${signupMtdItDetail.agentType}"
        val tag = Log.tag
        if (Log.config.minLevel <= LogLevel.Info) {
            Log.processLog(LogLevel.Info, tag, null, message)
        }
        val apiClient = owner.taxApiClient
        val result = apiClient.createAgentInvitation(agentSettings, settings.nino, signupMtdItDetail)
        if (result.isSuccess) {
            val formBundle = result.getOrThrow()
            // A mutable copy is edited, so the original settings map is unchanged; only the MTD-IT
            // entry is replaced.
            val updatedDetail = settings.signupDetailMap.toMutableMap().apply {
                this["MTD-IT"] = signupMtdItDetail.copy(invitationRequestId = formBundle)
            }
            val updatedSettings = settings.copy(signupDetailMap = updatedDetail)
            owner.settingsRepository.saveActiveClient(updatedSettings, client)
            owner.updateAgentClient(agentSettings, updatedSettings)
        }
        // Only a failed result has an exception, so success logs nothing here.
        result.exceptionOrNull()?.let {
            owner.logError("Failed to post agent ITSA invitation request for '${settings.name}' : $it")
        }
    }
}
