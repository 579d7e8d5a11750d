/*
 * Merges a top-level account with an optional client into one view, using client values when
 * present and falling back to the top-level account otherwise. The nino and vrn come from the
 * client only when the matching signup is ACCEPTED. keyData and isIncomplete both build on these
 * resolved identifiers.
 */
package unnamed

import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.KeyData
import uk.co.norviria.pcmtd.data.SignupDetail

data class ActiveAccount(
    val topLevelAccount: AccountSettings,
    val client: ClientSettings?
) {
    val agent: AgentSettings? = topLevelAccount.agent

    /**
     * False when there is no client or no MTD ITSA signup, and true only when agentType equals
     * "supporting".
     */
    val isSupporting =
        client?.let { SignupDetailLookup.getMtdItSignupDetail(it)?.agentType == "supporting" } ?: false
    val clientSignup = client?.let { SignupDetailLookup.getMtdItSignupDetail(it) }
    private val vatSignup = client?.let { SignupDetailLookup.getMtdVatSignupDetail(it) }

    val displayName = client?.name ?: topLevelAccount.name
    val nino
            = if (clientSignup?.status == SignupDetail.SignupStatus.ACCEPTED)
        client?.nino ?: ""
    else
        topLevelAccount.nino

    val vrn
            = if (vatSignup?.status == SignupDetail.SignupStatus.ACCEPTED)
        client?.vrn ?: ""
    else
        topLevelAccount.vrn

    val taxYear = client?.activeTaxYear ?: topLevelAccount.activeTaxYear

    /**
     * Keyed by the resolved taxYear, with the client's config taking precedence.
     */
    val finalReturnConfig = client?.finalReturnConfigs?.get(taxYear)
        ?: topLevelAccount.finalReturnConfigs?.get(taxYear)
    val hasAgent = agent != null
    fun hasAgent() = hasAgent
    val dataSourcePairs
        = client?.dataSourcePairs ?: topLevelAccount.dataSourcePairs
    val keyData = KeyData(nino, vrn, taxYear)

    fun getTestUserJson(): String = topLevelAccount.testUserJson

    /**
     * Null access always counts as incomplete, and a blank identifier skips its scope check; for
     * example, a blank vrn ignores vatAccess.
     */
    fun isIncomplete(access: HmrcAccessScope?) = access == null || (nino.isNotBlank() && !access.itsaAccess)
            || (vrn.isNotBlank() && !access.vatAccess)
            || (hasAgent && !access.agentAccess)

    fun getIdentifiers() = Triple(nino, vrn, taxYear)
}
