// Stand-in for the vendor's account server and its sign-in service (not the real service).
// It keeps users, issues sign-in tokens that it then accepts as bearer tokens, never issues a
// licence (its licence endpoint always refuses) and never marks anyone paid: checkout only shows a
// page that says so.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable
data class User(
    val email: String,
    val ninos: List<String> = emptyList(),
    val encryptionKey: String = "",
    val multiFactorAuthTime: Long = 0,
    val releaseTrack: String = "",
    val paidLicenceType: String = "",
    val paidLicenceExpiry: Long = 0,
    val PTY: String = "",
    val PN: Int = 0,
    val creationTime: Long = 0,
)

@Serializable data class SignInRequest(val email: String, val password: String = "")
@Serializable data class RefreshRequest(val refreshToken: String)
@Serializable data class SignInTokens(val accessToken: String, val refreshToken: String, val email: String, val clientId: String, val expiresIn: Long)
@Serializable data class ServerDowntime(val title: String, val reason: String)
@Serializable data class InfoMessage(val id: Int, val title: String, val markdown: String)
@Serializable data class ServiceStatus(val downtime: ServerDowntime? = null, val infoMessages: List<InfoMessage> = emptyList())
@Serializable data class Plan(val id: String, val planType: String, val name: String, val ninosDescription: String, val pricePence: Long, val ninos: Int)
@Serializable data class PlanOffer(
    val plan: Plan, val discountPercent: Int, val planPricePence: Long, val pricePence: Long, val vatPence: Long,
    val isCurrent: Boolean, val isAvailable: Boolean, val isUpgrade: Boolean,
)
@Serializable data class SubscriptionOffers(val taxYear: String, val offers: List<PlanOffer>)
@Serializable data class CheckoutRequest(val planId: String, val reference: String)
@Serializable data class CheckoutResponse(val url: String)
@Serializable data class ProvisioningKey(val key: String)
@Serializable data class UpdateDetails(val version: String, val downloadUrl: String, val notes: String = "")

class StubState {
    val users = ConcurrentHashMap<String, User>()
    /** sign-in access token -> email, and refresh token -> email */
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val checkouts = ConcurrentHashMap<String, CheckoutRequest>()
    val provisioningKeys = ConcurrentHashMap<String, String>()
    @Volatile var serviceStatus = ServiceStatus()
    val hmrc = HmrcState()

    fun newToken(): String = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    fun signIn(email: String): SignInTokens {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = email
        refreshTokens[refresh] = email
        return SignInTokens(access, refresh, email, "client-" + UUID.nameUUIDFromBytes(email.toByteArray()).toString().take(8), 3600)
    }
}

val plans = listOf(
    Plan("single", "SINGLE", "Single", "1 NINO", 2500, 1),
    Plan("family", "FAMILY", "Family", "Up to 4 NINOs", 6000, 4),
    Plan("agent", "AGENT", "Agent", "Up to 50 NINOs", 30000, 50),
)

private fun ApplicationCall.bearerEmail(state: StubState): String? =
    request.header("Authorization")?.removePrefix("Bearer ")?.let { state.accessTokens[it] }

fun Application.accountServer(state: StubState, base: String) = routing {
    // The sign-in service: accepts the sign-in it is given.
    post("/signin") {
        val req = call.receive<SignInRequest>()
        if (req.email.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, "email required")
        call.respond(state.signIn(req.email.trim()))
    }
    post("/signin/refresh") {
        val email = state.refreshTokens.remove(call.receive<RefreshRequest>().refreshToken)
            ?: return@post call.respond(HttpStatusCode.Unauthorized, "unknown refresh token")
        call.respond(state.signIn(email))
    }

    suspend fun ApplicationCall.authorised(): String? =
        bearerEmail(state) ?: run { respond(HttpStatusCode.Unauthorized, ""); null }

    get("/byEmail/{email}") {
        call.authorised() ?: return@get
        val user = state.users[call.parameters["email"]]
        if (user == null) call.respond(HttpStatusCode.NotFound, "") else call.respond(user)
    }
    post("/login") {
        val email = call.authorised() ?: return@post
        val given = call.receive<User>()
        if (given.email != email) return@post call.respond(HttpStatusCode.Forbidden, "")
        state.users.compute(email) { _, old ->
            old?.copy(multiFactorAuthTime = System.currentTimeMillis() / 1000)
                ?: given.copy(
                    encryptionKey = state.newToken() + state.newToken().take(11),
                    creationTime = System.currentTimeMillis() / 1000,
                    paidLicenceType = "", paidLicenceExpiry = 0,
                )
        }
        // No licence token: the licence server's stand-in issues none.
        call.respondText("")
    }
    get("/licence") {
        call.authorised() ?: return@get
        call.respond(HttpStatusCode.Forbidden, "No licence")
    }
    // For trying the status dialogs: sets what service_status answers (a ServiceStatus body).
    post("/admin/service_status") {
        state.serviceStatus = call.receive<ServiceStatus>()
        call.respond(HttpStatusCode.OK, "")
    }
    get("/service_status") {
        call.authorised() ?: return@get
        call.respond(state.serviceStatus)
    }
    post("/updateUser") {
        val email = call.authorised() ?: return@post
        val given = call.receive<User>()
        val old = state.users[email] ?: return@post call.respond(HttpStatusCode.NotFound, "")
        // Only the NINO usage list may be changed by the program.
        state.users[email] = old.copy(ninos = given.ninos)
        call.respond(HttpStatusCode.OK, "")
    }
    get("/subscription/offers") {
        val email = call.authorised() ?: return@get
        val taxYear = call.request.queryParameters["taxYear"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, "taxYear required")
        val user = state.users[email]
        val paid = user != null && user.paidLicenceExpiry > System.currentTimeMillis() / 1000
        val current = plans.find { paid && it.planType == user?.paidLicenceType }
        val offers = plans.map { plan ->
            val isCurrent = plan == current
            val isUpgrade = current != null && plan.pricePence > current.pricePence
            val price = if (isUpgrade) plan.pricePence - current!!.pricePence else plan.pricePence
            PlanOffer(plan, 0, plan.pricePence, price, price / 5, isCurrent,
                isAvailable = current == null || isUpgrade, isUpgrade = isUpgrade)
        }
        call.respond(SubscriptionOffers(taxYear, offers))
    }
    post("/subscription/checkout") {
        call.authorised() ?: return@post
        val req = call.receive<CheckoutRequest>()
        // The plan may be named by its id or by its type.
        if (plans.none { it.id == req.planId || it.planType == req.planId }) return@post call.respond(HttpStatusCode.BadRequest, "Unknown plan ${req.planId}")
        val id = state.newToken()
        state.checkouts[id] = req
        call.respond(CheckoutResponse("$base/checkout/$id"))
    }
    post("/subscription/provisioningKey") {
        val email = call.authorised() ?: return@post
        call.respond(ProvisioningKey(state.provisioningKeys.getOrPut(email) { state.newToken() }))
    }
    post("/subscription/upgrade") {
        val email = call.authorised() ?: return@post
        val user = state.users[email]
        // Only a paid plan can be upgraded, and this stand-in never takes a payment.
        if (user == null || user.paidLicenceExpiry <= System.currentTimeMillis() / 1000) {
            return@post call.respond(HttpStatusCode.BadRequest, "There is no current plan to upgrade")
        }
        call.respond(HttpStatusCode.OK, "")
    }
    // The update feed: the installers found in STUB_UPDATES_DIR, named <anything>-<version>.exe.
    get("/updates") {
        val dir = System.getenv("STUB_UPDATES_DIR")?.let { java.io.File(it) }
        val releases = dir?.listFiles { f -> f.name.endsWith(".exe") }.orEmpty().sortedBy { it.name }.mapNotNull { f ->
            Regex("""-(\d+(\.\d+)*)\.exe$""").find(f.name)?.let { UpdateDetails(it.groupValues[1], "$base/updates/${f.name}") }
        }
        call.respond(releases)
    }
    get("/updates/{file}") {
        val dir = System.getenv("STUB_UPDATES_DIR") ?: return@get call.respond(HttpStatusCode.NotFound, "")
        val file = java.io.File(dir, call.parameters["file"]!!).takeIf { it.isFile && it.parentFile == java.io.File(dir) }
            ?: return@get call.respond(HttpStatusCode.NotFound, "")
        call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
    }
    get("/checkout/{id}") {
        val req = state.checkouts[call.parameters["id"]] ?: return@get call.respond(HttpStatusCode.NotFound, "")
        call.respondText(
            "<html><body><h1>Checkout stand-in</h1><p>Plan ${req.planId}. No payment can be taken here; " +
                "the account stays unpaid.</p></body></html>", ContentType.Text.Html,
        )
    }
    hmrcTokenRoutes(state)
}
