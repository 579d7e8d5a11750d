package unnamed

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.getString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import uk.co.norviria.HmrcCodeExchangeRequest
import uk.co.norviria.HmrcRefreshRequest
import uk.co.norviria.HmrcTokenResponse
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.TestAgent
import uk.co.norviria.pcmtd.data.TestBusiness
import uk.co.norviria.pcmtd.data.TestUser
import uk.co.norviria.pcmtd.data.TestUserRequest

typealias TaxApiClient = HmrcApi
typealias PublicApiClient = HmrcApi

/** A non-success answer from an HMRC API; [body] is HMRC's error JSON. */
class HmrcApiException(val status: HttpStatusCode, val body: String) : Exception("HMRC request failed: $status - $body")

/** The answer of HMRC's Test Fraud Prevention Headers API (validate). */
@Serializable
data class FraudHeaderValidation(
    val specVersion: String = "",
    val code: String = "",
    val message: String = "",
    val errors: List<HeaderIssue> = emptyList(),
    val warnings: List<HeaderIssue> = emptyList(),
) {
    @Serializable
    data class HeaderIssue(val code: String = "", val message: String = "", val headers: List<String> = emptyList())
}

/**
 * The program's HMRC client. Every call goes to the vendor's bridge at "$bridge/$path/<HMRC API path>"
 * (setting mtd.hmrcBridge, default [baseUrl]). User-restricted calls carry the account's OAuth token,
 * refreshed through the vendor's account server ([accountServer]); application-restricted calls carry
 * the app token that the account server issues (kept as the nonce). Tokens are kept encrypted in the
 * account's settings: the controller gets them through [logCallback] and hands them back to [setTokens].
 */
class HmrcApi(
    baseUrl: String,
    val path: String,
    val appName: String,
    val redirectPort: Int,
) : KoinComponent {
    val bridge: String = serverSetting("mtd.hmrcBridge", baseUrl).trimEnd('/')
    val settingsRepository: HttpConfig by inject()
    private val settingsStore: SettingsStore? by lazy { getKoin().getOrNull<SettingsStore>() }
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; isLenient = true }

    /** Test mode: the HMRC sandbox. */
    var sandbox: Boolean = false

    /** The vendor's account server once the user signs in; token exchange needs it. */
    var accountServer: ApiClient? = null

    /** (account, encrypted refresh token, encrypted access token): new tokens to store. */
    var logCallback: (String, String, String) -> Unit = { _, _, _ -> }

    /** (account): HMRC refused the refresh token; the account needs a new grant. */
    var errorCallback: (String) -> Unit = {}

    /** The encrypted access and refresh tokens of the account in use. */
    var sessionToken: String = ""
    var agentId: String = ""
    var accountId: String = ""
        private set
    var clientId: String = ""
        private set

    private val accessTokenRef = Ref.ObjectRef<String?>()
    private val refreshTokenRef = Ref.ObjectRef<String?>()
    private var userClient: HttpClient? = null
    private var appClient: HttpClient? = null
    private var appToken: String? = null
    private val report by lazy { SystemReport() }
    private var vendorVersion: String? = null

    fun isSandbox(): Boolean = sandbox
    fun getNonce(): String? = appToken
    fun setNonce(nonce: String) {
        appToken = nonce
    }

    /** Runs [block] with the vendor's account server, or fails when nobody has signed in to it. */
    internal suspend fun <T> executeWithClient(block: suspend (ApiClient) -> Result<T>): Result<T> {
        val server = accountServer
            ?: return Result.failure(IllegalStateException("Sign in to your account before connecting to HMRC"))
        return block(server)
    }

    /** New tokens for [refreshToken] from the account server. */
    suspend fun fetchResource(refreshToken: String): Result<HmrcTokenResponse> =
        executeWithClient { it.refreshToken(HmrcRefreshRequest(refreshToken, isSandbox())) }

    fun isRateLimitError(e: Throwable): Boolean =
        e is HmrcApiException && e.status == HttpStatusCode.TooManyRequests

    // No ContentNegotiation: it would add its own Accept type beside HMRC's versioned one; bodies are
    // encoded and decoded with [json] here.
    private fun newClient(tokens: io.ktor.client.plugins.auth.providers.BearerAuthConfig.() -> Unit) = HttpClient(CIO) {
        install(Auth) { bearer(tokens) }
    }

    /** Gets an app token and builds the client for application-restricted calls. */
    suspend fun setUpAppClient(): Result<Unit> =
        executeWithClient { requestAppTokenLambda(it) }.map { token ->
            setNonce(token.accessToken)
            appClient?.close()
            appClient = newClient {
                loadTokens { loadCachedTokens() }
                refreshTokens { refreshAppTokens(this) }
                sendWithoutRequest { true }
            }
        }.onFailure { Log.e("Failed to get the app-only HMRC token: ${it.message}") }

    /** Uses the account's stored (encrypted) tokens; blank ones leave the account needing a grant. */
    fun setTokens(accountId: String, refreshToken: String, accessToken: String, clientId: String) {
        this.accountId = accountId
        this.clientId = clientId
        sessionToken = accessToken
        agentId = refreshToken
        accessTokenRef.element = settingsRepository.decrypt(accessToken)
        refreshTokenRef.element = settingsRepository.decrypt(refreshToken)
        userClient?.close()
        userClient = newClient {
            loadTokens { LoadTokensLambda(accessTokenRef, refreshTokenRef).loadTokens() }
            refreshTokens { RefreshTokensLambda(refreshTokenRef, this@HmrcApi, accessTokenRef, accountId).refreshTokens(this) }
            sendWithoutRequest { true }
        }
    }

    /** Resets the account's authority: its tokens are dropped and stored as blank. */
    fun clearTokens(accountId: String) {
        setTokens(accountId, "", "", clientId)
        logCallback(accountId, "", "")
    }

    /**
     * The OAuth authorisation-code grant: HMRC's sign-in page opens in the browser, the code comes back
     * to http://localhost:[redirectPort]/ and the account server exchanges it for the account's tokens.
     */
    suspend fun grantAuthority(accountId: String, scopes: Set<OAuthScope>): Result<Unit> = runCatching {
        val server = accountServer ?: error("Sign in to your account before granting HMRC authority")
        val redirectUri = "http://localhost:$redirectPort/"
        val state = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val signIn = serverSetting(
            "mtd.hmrcSignIn",
            if (isSandbox()) "https://test-www.tax.service.gov.uk/oauth/authorize" else "https://www.tax.service.gov.uk/oauth/authorize",
        )
        val url = signIn + "?response_type=code&client_id=${enc(appName)}" +
            "&scope=${enc(scopes.joinToString(" ") { it.oauthScopes })}&state=$state&redirect_uri=${enc(redirectUri)}"
        val code = receiveCode(state) { openUrlInBrowser(url) }
        val tokens = server.exchangeCode(HmrcCodeExchangeRequest(code, redirectUri, isSandbox())).getOrThrow()
        setTokens(
            accountId,
            settingsRepository.encode(tokens.refreshToken ?: ""),
            settingsRepository.encode(tokens.accessToken),
            if (accountId == this.accountId) clientId else "",
        )
        Log.i("HMRC authority granted for $accountId")
        logCallback(accountId, agentId, sessionToken)
    }

    /** A one-shot listener on the redirect address that waits for HMRC's answer with [state]. */
    private suspend fun receiveCode(state: String, open: suspend () -> Unit): String {
        val answer = CompletableDeferred<Result<String>>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), redirectPort), 0)
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val code = query["code"]
            val ours = exchange.requestURI.path == "/" && query["state"] == state
            val text = when {
                ours && code != null -> "HMRC authority granted. You may close this page and return to the app."
                ours -> "HMRC authority was not granted: ${query["error_description"] ?: query["error"] ?: "no code"}"
                else -> "Not found"
            }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(if (ours && code != null) 200 else if (ours) 400 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            if (ours) answer.complete(if (code != null) Result.success(code) else Result.failure(IllegalStateException(text)))
        }
        server.start()
        try {
            open()
            return withTimeout(10.minutes) { answer.await() }.getOrThrow()
        } finally {
            server.stop(0)
        }
    }

    // ---- The calls ----

    private fun enc(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /** HMRC's fraud-prevention headers for the desktop app direct connection method. */
    private suspend fun fraudHeaders(): Map<String, String> {
        val version = vendorVersion ?: (runCatching { getString(Res.string.app_version) }.getOrNull() ?: "")
            .also { vendorVersion = it }
        val licence = MessageDigest.getInstance("SHA-256").digest(Current.clientId().toByteArray())
            .joinToString("") { "%02x".format(it) }
        val window = java.awt.Window.getWindows().firstOrNull { it.isShowing }
        return buildMap {
            put("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
            // The install's own UUID, kept in the app settings; HMRC expects a UUID here.
            put("Gov-Client-Device-ID", settingsStore?.deviceUuid?.ifBlank { null } ?: report.hardwareUuid)
            put("Gov-Client-User-IDs", report.getUserParam() + "&" + report.buildKeyedQuery())
            put("Gov-Client-Timezone", "UTC" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("xxx")))
            put("Gov-Client-Local-IPs", report.joinIpAddresses())
            put("Gov-Client-Local-IPs-Timestamp", report.currentTimestamp())
            put("Gov-Client-MAC-Addresses", report.joinMacAddresses())
            put("Gov-Client-Screens", report.joinDisplays())
            if (window != null) put("Gov-Client-Window-Size", "width=${window.width}&height=${window.height}")
            put("Gov-Client-User-Agent", report.systemQuery)
            put("Gov-Vendor-Product-Name", report.getEncodedClientId())
            put("Gov-Vendor-Version", "${report.getEncodedClientId()}=${enc(version)}")
            put("Gov-Vendor-License-IDs", "${report.getEncodedClientId()}=$licence")
        }
    }

    /** Retries a call that HMRC refused for its rate limit, waiting twice as long each time. */
    private suspend fun <T> retryOnRateLimit(block: suspend () -> Result<T>): Result<T> {
        var wait = RATE_LIMIT_FIRST_WAIT_MS
        repeat(RATE_LIMIT_RETRIES) {
            val result = block()
            if (result.exceptionOrNull()?.let(::isRateLimitError) != true) return result
            Log.w("HMRC rate limit reached, retrying in $wait ms")
            delay(wait)
            wait *= 2
        }
        return block()
    }

    /**
     * One HMRC call: the API's Accept version, the fraud-prevention headers and, if given, Gov-Test-Scenario.
     * A non-success status fails with [HmrcApiException].
     */
    internal suspend fun call(
        appRestricted: Boolean,
        method: HttpMethod,
        apiPath: String,
        version: String,
        testScenario: String? = null,
        body: String? = null,
        build: HttpRequestBuilder.() -> Unit = {},
    ): Result<PostResult> = retryOnRateLimit {
        // The app-only client is set up at start only when no account is chosen; a later app-restricted call sets it up.
        if (appRestricted && appClient == null) setUpAppClient()
        runCatching {
            val http = (if (appRestricted) appClient else userClient)
                ?: error(if (appRestricted) "The app-only HMRC client is not set up" else "No HMRC account is set up")
            val response = http.request("$bridge/$path/$apiPath") {
                this.method = method
                header(HttpHeaders.Accept, "application/vnd.hmrc.$version+json")
                fraudHeaders().forEach { (name, value) -> header(name, value) }
                testScenario?.let { header("Gov-Test-Scenario", it) }
                body?.let { setBody(TextContent(it, ContentType.Application.Json)) }
                build.invoke(this) // the parameter, not HttpRequestBuilder.build()
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) throw HmrcApiException(response.status, text)
            PostResult(response.headers, text, response.request.url.toString())
        }
    }

    /** Create Test User API: a test individual (or organisation-less user) with the given services. */
    suspend fun createTestUser(serviceNames: List<String>): Result<TestUser> =
        call(true, HttpMethod.Post, "create-test-user/individuals", "1.0",
            body = json.encodeToString(TestUserRequest.serializer(), TestUserRequest(serviceNames)))
            .map { json.decodeFromString(TestUser.serializer(), it.bodyText) }

    /** Create Test User API: a test agent with agent services. */
    suspend fun createTestAgent(): Result<TestAgent> =
        call(true, HttpMethod.Post, "create-test-user/agents", "1.0",
            body = json.encodeToString(TestUserRequest.serializer(), TestUserRequest(listOf("agent-services"))))
            .map { json.decodeFromString(TestAgent.serializer(), it.bodyText) }

    /** Self Assessment Test Support API: creates a test business for [nino]; gives its business id. */
    suspend fun createTestBusiness(nino: String, input: CreateBusinessDetailsInput, testScenario: String? = null): Result<String> {
        fun String.orNull() = ifBlank { null }
        val business = with(input) {
            TestBusiness(
                typeOfBusiness = typeOfBusiness.orNull(), tradingName = tradingName.orNull(),
                tradingType = tradingType.orNull(),
                latencyDetails = latencyEndDate.orNull()?.let {
                    TestBusiness.LatencyDetails(it, taxYear1.orNull(), latencyIndicator1.orNull(), taxYear2.orNull(), latencyIndicator2.orNull())
                },
                quarterlyTypeChoice = quarterlyPeriodType.orNull()?.let { TestBusiness.QuarterlyTypeChoice(it, taxYearOfChoice.orNull()) },
                accountingType = accountingType.orNull(), commencementDate = commencementDate.orNull(),
                cessationDate = cessationDate.orNull(), businessAddressLineOne = businessAddressLineOne.orNull(),
                businessAddressLineTwo = businessAddressLineTwo.orNull(), businessAddressLineThree = businessAddressLineThree.orNull(),
                businessAddressLineFour = businessAddressLineFour.orNull(), businessAddressPostcode = businessAddressPostcode.orNull(),
                businessAddressCountryCode = businessAddressCountryCode.orNull(),
            )
        }
        return call(false, HttpMethod.Post, "individuals/self-assessment-test-support/business/$nino", "1.0", testScenario,
            json.encodeToString(TestBusiness.serializer(), business))
            .map { json.decodeFromString(CreatedBusiness.serializer(), it.bodyText).businessId }
    }

    @Serializable
    private data class CreatedBusiness(val businessId: String)

    @Serializable
    private data class ItsaStatusAmendment(val itsaStatusDetails: List<IndividualItsaStatus.StatusDetail>)

    /** Self Assessment Test Support API: sets the test ITSA status of [nino] for [taxYear] (e.g. "2025-26"). */
    suspend fun amendTestItsaStatus(
        nino: String,
        taxYear: String,
        details: List<IndividualItsaStatus.StatusDetail>,
        testScenario: String? = null,
    ): Result<Unit> =
        call(false, HttpMethod.Post, "individuals/self-assessment-test-support/itsa-status/$nino/$taxYear", "1.0", testScenario,
            json.encodeToString(ItsaStatusAmendment.serializer(), ItsaStatusAmendment(details))).map { }

    /** ITSA Status API: the status of [nino] for [taxYear]. */
    suspend fun getItsaStatus(
        nino: String,
        taxYear: String,
        futureYears: Boolean = false,
        history: Boolean = false,
        testScenario: String? = null,
    ): Result<IndividualItsaStatus> =
        call(false, HttpMethod.Get, "individuals/person/itsa-status/$nino/$taxYear", "2.0", testScenario) {
            if (futureYears) parameter("futureYears", true)
            if (history) parameter("history", true)
        }.map { json.decodeFromString(IndividualItsaStatus.serializer(), it.bodyText) }

    /** Test Fraud Prevention Headers API: HMRC's verdict on the headers this client sends. */
    suspend fun validateFraudPreventionHeaders(): Result<FraudHeaderValidation> =
        call(true, HttpMethod.Get, "test/fraud-prevention-headers/validate", "1.0")
            .map { json.decodeFromString(FraudHeaderValidation.serializer(), it.bodyText) }

    /**
     * A cheap user-restricted read, for testing the authority granted: HMRC took the token if it answered
     * with data or with a client error other than 401/403 (e.g. 404, nothing held yet).
     */
    internal suspend fun canRead(apiPath: String, version: String): Boolean {
        val error = call(false, HttpMethod.Get, apiPath, version).exceptionOrNull() ?: return true
        return error is HmrcApiException && error.status.value in 400..499 &&
            error.status != HttpStatusCode.Unauthorized && error.status != HttpStatusCode.Forbidden
    }

    companion object {
        // A refresh reads every area at once; at HMRC's few calls a second the last of them waits about 30 s.
        const val RATE_LIMIT_RETRIES = 6
        const val RATE_LIMIT_FIRST_WAIT_MS = 500L
    }
}
