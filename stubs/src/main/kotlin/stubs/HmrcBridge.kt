// Stand-in for HMRC's sign-in page, the vendor's HMRC token exchange and the vendor's HMRC bridge
// (not the real services). The sign-in page grants at once; the bridge keeps what the program
// creates and submits, per NINO / VRN and tax year, and answers from that. The bridge's HMRC APIs
// are in HmrcApis.kt.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentHashMap

@Serializable data class HmrcAppTokenRequest(val sandbox: Boolean = true, val refresh: Boolean = false)
@Serializable data class HmrcCodeExchangeRequest(val code: String, val redirectUri: String, val sandbox: Boolean = true)
@Serializable data class HmrcRefreshRequest(val refreshToken: String, val sandbox: Boolean = true)
@Serializable data class HmrcTokenResponse(
    val accessToken: String, val refreshToken: String? = null, val expiresIn: Long = 14400, val scope: String = "",
)
@Serializable data class OAuthError(val error: String, val error_description: String)

class HmrcState {
    /** authorization code -> scopes granted */
    val codes = ConcurrentHashMap<String, String>()
    /** access token -> scopes ("" for an app-restricted token), refresh token -> scopes */
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    /** access token -> when it expires (epoch ms); lifetime STUB_HMRC_TOKEN_SECONDS, default HMRC's 4 hours */
    val expiries = ConcurrentHashMap<String, Long>()
    val tokenSeconds: Long = System.getenv("STUB_HMRC_TOKEN_SECONDS")?.toLong() ?: 14400
    val testUsers = ConcurrentHashMap<String, TestIndividual>()
    val testAgents = ConcurrentHashMap<String, TestAgentUser>()
    /** NINO -> its test businesses; (NINO, tax year) -> ITSA status details as amended */
    val businesses = ConcurrentHashMap<String, MutableList<CreatedBusiness>>()
    val itsaStatuses = ConcurrentHashMap<Pair<String, String>, List<StatusDetail>>()
    /** HMRC's rate limit for the application: STUB_HMRC_RATE_PER_SECOND requests a second (default 3) */
    val ratePerSecond: Int = System.getenv("STUB_HMRC_RATE_PER_SECOND")?.toInt() ?: 3
    val recentCalls = ArrayDeque<Long>()
}

fun Routing.hmrcTokenRoutes(state: StubState) {
    val hmrc = state.hmrc
    fun issue(scope: String, withRefresh: Boolean): HmrcTokenResponse {
        val access = state.newToken()
        hmrc.accessTokens[access] = scope
        hmrc.expiries[access] = System.currentTimeMillis() + hmrc.tokenSeconds * 1000
        val refresh = if (withRefresh) state.newToken().also { hmrc.refreshTokens[it] = scope } else null
        return HmrcTokenResponse(access, refresh, hmrc.tokenSeconds, scope)
    }
    suspend fun ApplicationCall.signedIn() =
        request.header("Authorization")?.removePrefix("Bearer ")?.let { state.accessTokens[it] }
            ?: run { respond(HttpStatusCode.Unauthorized, ""); null }

    post("/hmrc/token/app") {
        call.signedIn() ?: return@post
        call.receive<HmrcAppTokenRequest>()
        call.respond(issue("", false))
    }
    post("/hmrc/token/code") {
        call.signedIn() ?: return@post
        val req = call.receive<HmrcCodeExchangeRequest>()
        val scope = hmrc.codes.remove(req.code)
            ?: return@post call.respond(HttpStatusCode.BadRequest, json.encodeToString(OAuthError.serializer(), OAuthError("invalid_grant", "unknown code")))
        call.respond(issue(scope, true))
    }
    post("/hmrc/token/refresh") {
        call.signedIn() ?: return@post
        val req = call.receive<HmrcRefreshRequest>()
        val scope = hmrc.refreshTokens.remove(req.refreshToken)
            ?: return@post call.respond(HttpStatusCode.BadRequest, json.encodeToString(OAuthError.serializer(), OAuthError("invalid_grant", "refresh token unknown or used")))
        call.respond(issue(scope, true))
    }
}

fun Application.hmrcBridge(state: StubState, base: String) = routing {
    val hmrc = state.hmrc
    // HMRC's sign-in page: grants the scopes asked for at once and redirects with a code.
    get("/oauth/authorize") {
        val redirect = call.request.queryParameters["redirect_uri"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, "redirect_uri required")
        val scope = call.request.queryParameters["scope"] ?: ""
        val code = state.newToken()
        hmrc.codes[code] = scope
        val st = call.request.queryParameters["state"]?.let { "&state=$it" } ?: ""
        call.respondRedirect("$redirect?code=$code$st")
    }
    bridgeRoutes(state)
    googleSheetRoutes()
}
