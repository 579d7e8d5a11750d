package unnamed

import io.ktor.http.HttpMethod
import io.ktor.client.request.parameter
import uk.co.norviria.pcmtd.data.AgentInvitationPayload
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.SignupDetail

// The Agent tab's and the Test Settings tab's HMRC calls: Agent Authorisation API 1.0, its test support
// (the client's answer in the sandbox) and the Self Assessment Test Support API's stateful data.

private const val AGENT_API_VERSION = "1.0"

/** Agent Authorisation API: asks a client to authorise the agent; gives the new invitation id. */
private suspend fun HmrcApi.postInvitation(agent: AgentSettings, payload: AgentInvitationPayload): Result<String> =
    call(false, HttpMethod.Post, "agents/${agent.asn}/invitations", AGENT_API_VERSION,
        body = json.encodeToString(AgentInvitationPayload.serializer(), payload))
        .map { it.location.substringAfterLast('/') }

/** Invites the client with [nino] for Income Tax (MTD-IT), the known fact being the client's postcode. */
suspend fun HmrcApi.createAgentInvitation(agent: AgentSettings, nino: String, detail: SignupDetail): Result<String> =
    postInvitation(agent, AgentInvitationPayload(listOf("MTD-IT"), detail.clientType.ifBlank { "personal" }, "ni", nino,
        detail.knownFact.ifBlank { null }, detail.agentType.ifBlank { null }))

/** Invites the client with [vrn] for VAT (MTD-VAT), the known fact being the VAT registration date. */
suspend fun HmrcApi.createVatInvitation(agent: AgentSettings, vrn: String, detail: SignupDetail): Result<String> =
    postInvitation(agent, AgentInvitationPayload(listOf("MTD-VAT"), detail.clientType.ifBlank { "business" }, "vrn", vrn,
        detail.knownFact.ifBlank { null }))

/** Agent Authorisation API: one invitation the agent sent; HMRC answers 404 once it is unknown. */
suspend fun HmrcApi.getAgentInvitation(agent: AgentSettings, invitationId: String): Result<PostResult> =
    call(false, HttpMethod.Get, "agents/${agent.asn}/invitations/$invitationId", AGENT_API_VERSION)

/** Agent Authorisation API: cancels a pending invitation. */
suspend fun HmrcApi.cancelAgentInvitation(agent: AgentSettings, invitationId: String): Result<Unit> =
    call(false, HttpMethod.Delete, "agents/${agent.asn}/invitations/$invitationId", AGENT_API_VERSION).map { }

/** Agent Authorisation API: ends the agent's relationship with the client for the payload's service. */
suspend fun HmrcApi.deauthoriseClient(agent: AgentSettings, payload: AgentInvitationPayload): Result<Unit> =
    call(false, HttpMethod.Delete, "agents/${agent.asn}/relationships", AGENT_API_VERSION,
        body = json.encodeToString(AgentInvitationPayload.serializer(), payload)).map { }

/** Agent Authorisation Test Support API (sandbox): the client accepts or rejects the invitation. */
suspend fun HmrcApi.respondToAgentInvitation(invitationId: String, accept: Boolean): Result<Unit> =
    call(false, if (accept) HttpMethod.Put else HttpMethod.Delete,
        "agent-authorisation-test-support/invitations/$invitationId", AGENT_API_VERSION).map { }

/** Self Assessment Test Support API: deletes the stateful test data held for [nino] (all of it when blank). */
suspend fun HmrcApi.deleteTestData(nino: String): Result<Unit> =
    call(false, HttpMethod.Delete, "individuals/self-assessment-test-support/vendor-state", "1.0") {
        if (nino.isNotBlank()) parameter("nino", nino)
    }.map { }
