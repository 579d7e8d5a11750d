/*
 * Holds an agent invitation as a kotlinx-serializable record; knownFact and agentType default to
 * null when absent.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentInvitationPayload(
    val service: List<String>,
    val clientType: String,
    val clientIdType: String,
    val clientId: String,
    val knownFact: String? = null,
    val agentType: String? = null
)
