/*
 * Posts a VAT agent invitation for a client and, on success, records the returned request id in
 * the client's signup details. It reads the MTD-VAT signup detail, logs at Info, and calls the
 * owner's tax API client with the VRN. It then saves the updated settings and passes them to the
 * owner's agent client update.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.ClientSettings

internal class VatInvitationPoster(
    private val settings: ClientSettings,
    private val owner: InvitationService,
    private val agentSettings: AgentSettings,
    private val client: ActiveAccount
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without an MTD-VAT signup detail there is nothing to invite, so this returns before
        // logging or any network call.
        val signupVatDetail = SignupDetailLookup.getMtdVatSignupDetail(settings) ?: return
        val message = "Inviting client ${settings.name} for VAT"
        val tag = Log.tag
        if (Log.config.minLevel <= LogLevel.Info) {
            Log.processLog(LogLevel.Info, tag, null, message)
        }
        val apiClient = owner.taxApiClient
        val result = apiClient.createVatInvitation(agentSettings, settings.vrn, signupVatDetail)
        if (result.isSuccess) {
            val formBundle = result.getOrThrow()
            // A mutable copy is edited, so the original map is unchanged; only the MTD-VAT entry
            // gets the new request id.
            val updatedDetail = settings.signupDetailMap.toMutableMap().apply {
                this["MTD-VAT"] = signupVatDetail.copy(invitationRequestId = formBundle)
            }
            val updatedSettings = settings.copy(signupDetailMap = updatedDetail)
            owner.settingsRepository.saveActiveClient(updatedSettings, client)
            owner.updateAgentClient(agentSettings, updatedSettings)
        }
        // Only a failure carries an exception, so success skips this error log.
        result.exceptionOrNull()?.let {
            val errorMessage = "Failed to post agent VAT invitation request for '${settings.name}' : $it"
            owner.logError(errorMessage)
        }
    }
}
