// Stand-in for HMRC's Agent Authorisation API 1.0 (invitations, relationships), the Agent Authorisation
// Test Support API (the client accepts or rejects in the sandbox) and the Self Assessment Test Support
// API's delete of stateful test data (not the real services). Invitations are kept per ARN with their
// status; acceptance creates the agent's relationship with the client and deauthorisation ends it.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Serializable data class InvitationRequest(
    val service: List<String> = emptyList(), val clientType: String = "", val clientIdType: String = "",
    val clientId: String = "", val knownFact: String? = null, val agentType: String? = null,
)
@Serializable data class InvitationLink(val href: String)
@Serializable data class InvitationLinks(val self: InvitationLink)
@Serializable data class InvitationView(
    val _links: InvitationLinks, val service: List<String>, val arn: String, val created: String, val updated: String,
    val expiresOn: String, val status: String, val clientActionUrl: String? = null, val agentType: String? = null,
)

/** One invitation an agent sent; [status] is HMRC's (Pending, Accepted, Rejected, Cancelled, Expired, Deauthorised). */
class SentInvitation(
    val id: String, val arn: String, val request: InvitationRequest, val created: OffsetDateTime,
    @Volatile var status: String = "Pending", @Volatile var updated: OffsetDateTime = created,
) {
    val service get() = request.service.first()
    val expiresOn: LocalDate get() = created.toLocalDate().plusDays(21)
    /** A pending invitation left unanswered past its expiry date is Expired. */
    fun current(): SentInvitation = apply { if (status == "Pending" && LocalDate.now().isAfter(expiresOn)) status = "Expired" }
}

/**
 * Each area's stand-in state joins here with what forgets a NINO's test data (null: all of the vendor's),
 * so that the Self Assessment Test Support delete reaches every area, e.g. `TestDataForgetters.add { nino -> ... }`
 * once when the area's routes are set up.
 */
object TestDataForgetters {
    private val forgetters = CopyOnWriteArrayList<(String?) -> Unit>()
    fun add(forget: (String?) -> Unit) { forgetters.add(forget) }
    fun forget(nino: String?) = forgetters.forEach { it(nino) }
}

object AgentStandIn {
    /** ARN -> invitation id -> invitation */
    val invitations = ConcurrentHashMap<String, ConcurrentHashMap<String, SentInvitation>>()
    /** (ARN, service, client id) of each relationship in force */
    val relationships: MutableSet<Triple<String, String, String>> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()

    fun newId(): String = "C" + (1..12).map { "ABCDEFGHJKLMNOPRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    fun find(id: String): SentInvitation? = invitations.values.firstNotNullOfOrNull { it[id] }?.current()
}

private val arnRegex = Regex("^[A-Z]ARN[0-9]{7}$")
private val agentNinoRegex = Regex("^[ABCEGHJKLMNOPRSTWXYZ][ABCEGHJKLMNPRSTWXYZ][0-9]{6}[A-D]$")
private val vrnRegex = Regex("^[0-9]{9}$")
private fun normalPostcode(p: String) = p.replace(" ", "").uppercase()

private fun SentInvitation.view() = InvitationView(
    InvitationLinks(InvitationLink("/agents/$arn/invitations/$id")), request.service, arn, created.toString(), updated.toString(),
    expiresOn.toString(), status, "https://www.tax.service.gov.uk/appoint-someone-to-deal-with-HMRC-for-you/$id",
    request.agentType.takeIf { service == "MTD-IT" },
)

private fun now() = OffsetDateTime.now(ZoneOffset.UTC)

/**
 * HMRC's checks of an invitation (or relationship) request: the service, client type and id, and the known
 * fact against the client that HMRC holds (a test user). Gives the refusal (status, error) or null.
 */
private fun checkRequest(state: StubState, r: InvitationRequest, withKnownFact: Boolean): Pair<HttpStatusCode, HmrcError>? {
    val bad = HttpStatusCode.BadRequest
    val service = r.service.singleOrNull()
    return when {
        service !in setOf("MTD-IT", "MTD-VAT") -> bad to HmrcError("SERVICE_NOT_SUPPORTED", "The service requested is not supported.")
        r.clientType !in setOf("personal", "business") -> bad to HmrcError("CLIENT_TYPE_NOT_SUPPORTED", "The client type requested is not supported.")
        (service == "MTD-IT") != (r.clientIdType == "ni") || r.clientIdType !in setOf("ni", "vrn") ->
            bad to HmrcError("CLIENT_ID_DOES_NOT_MATCH_SERVICE", "The client identifier is not valid for the service.")
        !(if (service == "MTD-IT") agentNinoRegex else vrnRegex).matches(r.clientId) ->
            bad to HmrcError("CLIENT_ID_FORMAT_INVALID", "Client identifier is invalid.")
        service == "MTD-IT" && r.agentType != null && r.agentType !in setOf("main", "supporting") ->
            bad to HmrcError("AGENT_TYPE_NOT_SUPPORTED", "The agent type requested is not supported.")
        else -> {
            val user = state.hmrc.testUsers.values.firstOrNull { if (service == "MTD-IT") it.nino == r.clientId else it.vrn == r.clientId }
            val fact = r.knownFact
            when {
                user == null -> HttpStatusCode.Forbidden to HmrcError("CLIENT_REGISTRATION_NOT_FOUND", "The details provided for this client do not match HMRC's records.")
                !withKnownFact -> null
                service == "MTD-IT" && (fact == null || normalPostcode(fact) != normalPostcode(user.individualDetails.address.postcode)) ->
                    HttpStatusCode.Forbidden to HmrcError("POSTCODE_DOES_NOT_MATCH", "The postcode provided does not match HMRC's record for the client.")
                service == "MTD-VAT" && fact != user.vatRegistrationDate ->
                    HttpStatusCode.Forbidden to HmrcError("VAT_REG_DATE_DOES_NOT_MATCH", "The VAT registration date provided does not match HMRC's record for the client.")
                else -> null
            }
        }
    }
}

fun Route.agentRoutes(state: StubState) {
    val invitationNotFound = HmrcError("INVITATION_NOT_FOUND", "The authorisation request cannot be found.")
    suspend fun io.ktor.server.application.ApplicationCall.arn(): String? =
        parameters["arn"]!!.takeIf { arnRegex.matches(it) }
            ?: run { badRequest("BAD_REQUEST", "Bad Request"); null }

    post("/agents/{arn}/invitations") {
        if (!call.admitted(state, "1.0", "write:sent-invitations")) return@post
        val arn = call.arn() ?: return@post
        val request = call.receive<InvitationRequest>()
        checkRequest(state, request, true)?.let { (status, error) -> return@post call.respondJson(status, error) }
        val key = Triple(arn, request.service.first(), request.clientId)
        if (key in AgentStandIn.relationships)
            return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("ALREADY_AUTHORISED", "The client has already authorised the agent for this service."))
        val sent = AgentStandIn.invitations.getOrPut(arn) { ConcurrentHashMap() }
        if (sent.values.any { it.current().status == "Pending" && it.service == key.second && it.request.clientId == key.third })
            return@post call.respondJson(HttpStatusCode.Forbidden, HmrcError("DUPLICATE_AUTHORISATION_REQUEST", "An authorisation request for this service has already been created and is awaiting the client's response."))
        val invitation = SentInvitation(AgentStandIn.newId(), arn,
            request.copy(agentType = if (key.second == "MTD-IT") request.agentType ?: "main" else null), now())
        sent[invitation.id] = invitation
        call.response.header("Location", "/agents/$arn/invitations/${invitation.id}")
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    get("/agents/{arn}/invitations") {
        if (!call.admitted(state, "1.0", "read:sent-invitations")) return@get
        val arn = call.arn() ?: return@get
        val recent = AgentStandIn.invitations[arn].orEmpty().values.map { it.current() }
            .filter { it.created.isAfter(now().minusDays(30)) }.sortedBy { it.created }
        if (recent.isEmpty()) call.respondText("", status = HttpStatusCode.NoContent)
        else call.respondJson(HttpStatusCode.OK, recent.map { it.view() })
    }
    get("/agents/{arn}/invitations/{id}") {
        if (!call.admitted(state, "1.0", "read:sent-invitations")) return@get
        val arn = call.arn() ?: return@get
        val invitation = AgentStandIn.invitations[arn]?.get(call.parameters["id"]!!)?.current()
            ?: return@get call.respondJson(HttpStatusCode.NotFound, invitationNotFound)
        call.respondJson(HttpStatusCode.OK, invitation.view())
    }
    delete("/agents/{arn}/invitations/{id}") {
        if (!call.admitted(state, "1.0", "write:cancel-invitations")) return@delete
        val arn = call.arn() ?: return@delete
        val invitation = AgentStandIn.invitations[arn]?.get(call.parameters["id"]!!)?.current()
            ?: return@delete call.respondJson(HttpStatusCode.NotFound, invitationNotFound)
        if (invitation.status != "Pending")
            return@delete call.respondJson(HttpStatusCode.Forbidden, HmrcError("INVALID_INVITATION_STATUS", "This authorisation request cannot be cancelled as the client has already responded to the request, or the request has expired."))
        invitation.status = "Cancelled"
        invitation.updated = now()
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    // Check a relationship (POST) and end it (DELETE), each with the invitation's body.
    post("/agents/{arn}/relationships") {
        if (!call.admitted(state, "1.0", "read:check-relationship")) return@post
        val arn = call.arn() ?: return@post
        val request = call.receive<InvitationRequest>()
        // The knownFact in the body is not checked here (withKnownFact is false). HMRC matches it
        // against the client's record for the relationship check as well.
        checkRequest(state, request, false)?.let { (status, error) -> return@post call.respondJson(status, error) }
        if (Triple(arn, request.service.first(), request.clientId) in AgentStandIn.relationships) call.respondText("", status = HttpStatusCode.NoContent)
        else call.respondJson(HttpStatusCode.NotFound, HmrcError("RELATIONSHIP_NOT_FOUND", "Relationship is inactive. Agent is not authorised to act for this client."))
    }
    delete("/agents/{arn}/relationships") {
        if (!call.admitted(state, "1.0", "write:relationships")) return@delete
        val arn = call.arn() ?: return@delete
        val request = call.receive<InvitationRequest>()
        checkRequest(state, request, false)?.let { (status, error) -> return@delete call.respondJson(status, error) }
        if (!AgentStandIn.relationships.remove(Triple(arn, request.service.first(), request.clientId)))
            return@delete call.respondJson(HttpStatusCode.NotFound, HmrcError("RELATIONSHIP_NOT_FOUND", "Relationship is inactive. Agent is not authorised to act for this client."))
        AgentStandIn.invitations[arn].orEmpty().values
            .filter { it.status == "Accepted" && it.service == request.service.first() && it.request.clientId == request.clientId }
            .forEach { it.status = "Deauthorised"; it.updated = now() }
        call.respondText("", status = HttpStatusCode.NoContent)
    }
    // The client's answer, as the sandbox's test support offers it: PUT accepts, DELETE rejects.
    for (accept in listOf(true, false)) {
        val answer: suspend io.ktor.server.routing.RoutingContext.() -> Unit = answer@{
            if (!call.admitted(state, "1.0", null)) return@answer
            val invitation = AgentStandIn.find(call.parameters["id"]!!)
                ?: return@answer call.respondJson(HttpStatusCode.NotFound, invitationNotFound)
            if (invitation.status != "Pending")
                return@answer call.respondJson(HttpStatusCode.Conflict, HmrcError("INVALID_INVITATION_STATUS", "The invitation is ${invitation.status}"))
            invitation.status = if (accept) "Accepted" else "Rejected"
            invitation.updated = now()
            if (accept) AgentStandIn.relationships.add(Triple(invitation.arn, invitation.service, invitation.request.clientId))
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        if (accept) put("/agent-authorisation-test-support/invitations/{id}", answer)
        else delete("/agent-authorisation-test-support/invitations/{id}", answer)
    }
    // Self Assessment Test Support: forgets the stateful test data of a NINO, or all of it without one.
    delete("/individuals/self-assessment-test-support/vendor-state") {
        if (!call.admitted(state, "1.0", null)) return@delete
        val nino = call.request.queryParameters["nino"]?.uppercase()
        if (nino != null && !agentNinoRegex.matches(nino)) return@delete call.badRequest("FORMAT_NINO", "The provided NINO is invalid")
        if (nino == null) {
            state.hmrc.businesses.clear()
            state.hmrc.itsaStatuses.clear()
        } else {
            state.hmrc.businesses.remove(nino)
            state.hmrc.itsaStatuses.keys.removeIf { it.first == nino }
        }
        TestDataForgetters.forget(nino)
        call.respondText("", status = HttpStatusCode.NoContent)
    }
}
