/*
 * Tests the HMRC client and the code built on it against running local servers, and supplies
 * helpers other tests reuse. Construction resolves the bridge, sign-in and account server
 * settings, each a configured value or a default, writes them into system properties, and starts
 * Koin with the encryptor-backed HttpConfig if none is running. signedInClient builds an HmrcApi
 * that reaches the account server with a signed-in bearer token and appends each stored token
 * triple to a caller's list; asBrowser completes an OAuth grant by watching standard output for
 * the sign-in address and fetching it. Tests cover refresh, refusal, account switching, retries,
 * fraud headers and agent invitations.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AgentInvitation
import uk.co.norviria.pcmtd.data.AgentInvitationPayload
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.pcmtd.data.SignupDetail
import uk.co.norviria.pcmtd.data.SignupDetail.SignupStatus

/**
 * The HMRC client against the stand-in servers (stubs/, started by .ci/run; the settings mtd.hmrcBridge,
 * mtd.hmrcSignIn and mtd.accountServer point at them, by default on 127.0.0.1:8123 and :8124).
 * These tests fail when the stand-in is down.
 */
class HmrcApiTest {
    /**
     * Tokens are kept encrypted with this; the tests decrypt the saved refresh token and encrypt
     * their own fake tokens with it.
     */
    private val crypto = HttpConfig(StandardPBEStringEncryptor().apply { setPassword("test-only") })
    private val bridge = setting("mtd.hmrcBridge", "http://127.0.0.1:8123")

    init {
        setting("mtd.hmrcSignIn", "$bridge/oauth/authorize")
        setting("mtd.accountServer", "http://127.0.0.1:8124")
        // Koin starts once per process; later instances leave the running context, so the first
        // instance's crypto stays registered.
        if (GlobalContext.getOrNull() == null) startKoin { modules(module { single { crypto } }) }
    }

    /**
     * Writes the resolved value back as a system property, so code reading properties sees what
     * these tests use.
     */
    private fun setting(key: String, default: String) = serverSetting(key, default).also { System.setProperty(key, it) }

    /** A client signed in to the account server, in test mode, whose new tokens land in [saved]. */
    internal suspend fun signedInClient(saved: MutableList<Triple<String, String, String>>): HmrcApi {
        val login = LoginResult.signIn("hmrc-test@example.com", "pw").getOrThrow()
        val http = HttpClient(CIO) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            install(Auth) { bearer { loadTokens { login.tokens } } }
            defaultRequest { url("$accountServerUrl/") }
        }
        // Binding port 0 lets the system pick a free port; the socket closes at once and only the
        // number is passed on.
        val port = ServerSocket(0).use { it.localPort }
        return HmrcApi(bridge, "mtd", "ItsaBridge", port).apply {
            sandbox = true
            accountServer = ApiClient(http)
            // Each stored token pair is appended as account, refresh, access for the tests to
            // count and compare.
            logCallback = { account, refresh, access -> saved.add(Triple(account, refresh, access)) }
        }
    }

    /** Runs [grant] while acting as the user's browser: follows the sign-in address that the client logs. */
    internal suspend fun <T> asBrowser(grant: suspend () -> T): T = coroutineScope {
        val out = System.out
        val seen = ByteArrayOutputStream()
        // Tees standard output: each byte still reaches the console and is copied into seen under
        // its lock, since the grant may write while the browser coroutine reads.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
                synchronized(seen) { seen.write(b) }
            }
        }, true))
        // Polls every 50 ms for the first line with the marker, takes what follows as the address
        // and issues one GET; the loop ends only when an address is found or the coroutine is
        // cancelled.
        val browser = launch {
            val marker = "Open this address in a browser: "
            var url: String? = null
            while (url == null) {
                delay(50)
                url = synchronized(seen) { seen.toString() }.lines().firstOrNull { marker in it }?.substringAfter(marker)?.trim()
            }
            HttpClient(CIO).use { it.get(url) }
        }
        // The finally block cancels the browser if the grant ends first and restores System.out
        // even when the grant throws.
        try {
            grant()
        } finally {
            browser.cancel()
            System.setOut(out)
        }
    }

    @Test
    fun grantUsesTheTokensAndRefreshesAnExpiredOne() = runBlocking {
        val saved = mutableListOf<Triple<String, String, String>>()
        val client = signedInClient(saved)
        client.setUpAppClient().getOrThrow()
        val nino = client.createTestUser(listOf("national-insurance", "mtd-income-tax")).getOrThrow().nino!!

        client.setTokens("Ann", "", "", "")
        asBrowser { client.grantAuthority("Ann", setOf(OAuthScope.ITSA)) }.getOrThrow()
        // The grant stored exactly one triple; the ITSA status set next gives the later read
        // something to return.
        val (account, refresh, access) = saved.single()
        assertEquals("Ann", account)
        assertTrue(crypto.decrypt(refresh)!!.isNotBlank())
        val detail = IndividualItsaStatus.StatusDetail("2025-04-06T10:00:00.000Z", "MTD Voluntary", "Sign up - return available")
        client.amendTestItsaStatus(nino, "2025-26", listOf(detail)).getOrThrow()

        // The stored access token is stale: HMRC refuses it, the client refreshes and stores the new pair.
        client.setTokens("Ann", refresh, crypto.encrypt("stale"), "")
        val status = client.getItsaStatus(nino, "2025-26").getOrThrow()
        assertEquals("MTD Voluntary", status.statusList.single().detailList.single().status)
        // Two triples now, the grant's and the refresh's, with a new access token.
        assertEquals(2, saved.size)
        assertNotEquals(access, saved.last().third)
    }

    @Test
    fun refusedRefreshTokenAsksForANewGrant() = runBlocking {
        val client = signedInClient(mutableListOf())
        val needGrant = mutableListOf<String>()
        client.errorCallback = { needGrant.add(it) }
        // An unknown refresh token behind a stale access token: the read fails with 401 and
        // errorCallback receives "Bob" once.
        client.setTokens("Bob", crypto.encrypt("unknown-refresh"), crypto.encrypt("stale"), "")
        val error = client.getItsaStatus("AA123456A", "2025-26").exceptionOrNull()
        assertEquals(401, (error as HmrcApiException).status.value)
        assertEquals(listOf("Bob"), needGrant)
    }

    @Test
    fun aSwitchToAnAccountWithoutAuthorityReadsNothingBeforeItsGrant() = runBlocking {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("home").toString())
        val client = signedInClient(mutableListOf()).apply { setUpAppClient().getOrThrow() }
        val (ann, bob) = List(2) { client.createTestUser(listOf("national-insurance", "mtd-income-tax")).getOrThrow().nino!! }
        val store = SettingsStore()
        // A SupervisorJob keeps one failing child from cancelling the others; the nanoTime email
        // gives a new account-server login on each run.
        val controller = MtdController(store, client, crypto, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val model = InvitationService(controller, store, DataImporter(SchemaDefinitions, store, crypto))
        controller.login(LoginResult.signIn("switch-${System.nanoTime()}@example.com", "pw").getOrThrow()).getOrThrow()
        mapOf("Ann" to ann, "Bob" to bob).forEach { (name, nino) -> store.saveAccount(AccountSettings(name = name, nino = nino, activeTaxYear = "2025-26")) }
        /** Chooses [name], then reads its own [calculations]; one without authority waits for its grant, in which time any HMRC read would fail and be shown. */
        suspend fun choose(name: String, nino: String, needsGrant: Boolean, calculations: List<String>) {
            store.selectAccount(name)
            withTimeout(1000) { model.taxCalculationsState.first { it == null } } // the previous account's are no longer held
            if (needsGrant) {
                withTimeout(10_000) { controller.authStateState.first { it == MtdController.AuthState.PENDING } }
                // The pause gives any early HMRC read time to fail and reach logMessages before
                // the check.
                delay(2000)
                assertEquals(emptyList(), controller.logMessages.map { it.message }, "nothing is read before $name's grant")
                asBrowser { controller.grantHmrcAuthority(store.activeSelection.value!!) }.getOrThrow()
            }
            withTimeout(10_000) { model.niReturnsState.first { it?.businessData?.keyData?.nino == nino } }
            assertEquals(calculations, withTimeout(20_000) { model.taxCalculationsState.first { it != null } }!!.calculations.map { it.calculationId })
        }
        // Each account is granted once; a calculation is then triggered for Ann only, and the
        // switches without a grant show it for Ann and not for Bob.
        choose("Ann", ann, true, emptyList())
        val calculation = client.triggerCalculation(ann, "2025-26", "in-year").getOrThrow()
        choose("Bob", bob, true, emptyList())
        choose("Ann", ann, false, listOf(calculation))
        choose("Bob", bob, false, emptyList())
        assertEquals(emptyList(), controller.logMessages.map { it.message })
        // Cancelling the model's scope and closing the controller stops their background work
        // after the test.
        model.scope.cancel()
        controller.close()
    }

    @Test
    fun rateLimitedCallsAreRetried() = runBlocking {
        val client = signedInClient(mutableListOf())
        client.setUpAppClient().getOrThrow()
        // More calls at once than HMRC's rate limit lets through in a second.
        val users = (1..8).map { async { client.createTestUser(listOf("mtd-vat")) } }.awaitAll()
        // getOrThrow fails the test on any call that still failed after retries.
        assertTrue(users.all { it.getOrThrow().vrn!!.length == 9 })
    }

    @Test
    fun fraudPreventionHeadersAreSentAndAMissingOneIsReported() = runBlocking {
        val client = signedInClient(mutableListOf())
        Current.login = LoginResult.signIn("hmrc-test@example.com", "pw").getOrThrow()
        client.setUpAppClient().getOrThrow()
        val result = client.validateFraudPreventionHeaders().getOrThrow()
        // No window shows in a test, so the one header that needs it is reported missing; the others pass.
        assertEquals("INVALID_HEADERS", result.code)
        assertEquals(listOf(listOf("gov-client-window-size")), result.errors.map { it.headers })
    }

    @Test
    fun invitationStatusFollowsTheClientsAnswerAndAnUnknownOneIs404() = runBlocking {
        val saved = mutableListOf<Triple<String, String, String>>()
        val client = signedInClient(saved)
        client.setUpAppClient().getOrThrow()
        // The agent grant comes before every invitation call; the test user holds both income tax
        // and VAT.
        val agent = AgentSettings(client.createTestAgent().getOrThrow().agentServicesAccountNumber)
        val user = client.createTestUser(listOf("mtd-income-tax", "mtd-vat")).getOrThrow()
        client.setTokens("Agent", "", "", "")
        asBrowser { client.grantAuthority("Agent", setOf(OAuthScope.AGENT)) }.getOrThrow()
        suspend fun status(id: String) = client.json.decodeFromString(AgentInvitation.serializer(),
            client.getAgentInvitation(agent, id).getOrThrow().bodyText).signupStatus
        // The ITSA invitation's known fact is the user's postcode, the VAT one its registration
        // date.
        val itsa = SignupDetail(agentType = "main", knownFact = user.individualDetails!!.address!!.postcode!!, clientType = "personal")
        val vat = SignupDetail(knownFact = user.vatRegistrationDate!!, clientType = "personal")

        // An ITSA invitation goes from INVITED to ACCEPTED to DEAUTHORISED; VAT ones end CANCELLED
        // by the agent or REJECTED by the client.
        val itsaId = client.createAgentInvitation(agent, user.nino!!, itsa).getOrThrow()
        assertEquals(SignupStatus.INVITED, status(itsaId))
        client.respondToAgentInvitation(itsaId, accept = true).getOrThrow()
        assertEquals(SignupStatus.ACCEPTED, status(itsaId))
        client.deauthoriseClient(agent, AgentInvitationPayload(listOf("MTD-IT"), "personal", "ni", user.nino!!)).getOrThrow()
        assertEquals(SignupStatus.DEAUTHORISED, status(itsaId))

        val vatId = client.createVatInvitation(agent, user.vrn!!, vat).getOrThrow()
        client.cancelAgentInvitation(agent, vatId).getOrThrow()
        assertEquals(SignupStatus.CANCELLED, status(vatId))
        val rejectedId = client.createVatInvitation(agent, user.vrn!!, vat).getOrThrow()
        client.respondToAgentInvitation(rejectedId, accept = false).getOrThrow()
        assertEquals(SignupStatus.REJECTED, status(rejectedId))
        // HMRC's statuses as the program reads them; only an authorised one gives the agent authority.
        val rules = mapOf("Pending" to SignupStatus.INVITED, "Accepted" to SignupStatus.ACCEPTED, "PartialAuth" to SignupStatus.PARTIAL_AUTH,
            "Rejected" to SignupStatus.REJECTED, "Expired" to SignupStatus.EXPIRED, "Cancelled" to SignupStatus.CANCELLED,
            "Deauthorised" to SignupStatus.DEAUTHORISED, "accepted" to SignupStatus.UNKNOWN)
        // Lowercase "accepted" maps to UNKNOWN, so the reading is case-sensitive; hasAuthority
        // holds only for Accepted and PartialAuth.
        rules.forEach { (hmrc, ours) ->
            val read = AgentInvitation(AgentInvitation.Links(AgentInvitation.Self("/agents/x/invitations/ID")), listOf("MTD-IT"), agent.asn, "", status = hmrc).signupStatus
            assertEquals(ours, read, hmrc)
            assertEquals(hmrc in setOf("Accepted", "PartialAuth"), SignupDetail(read).hasAuthority, hmrc)
        }

        // The sync forgets an invitation HMRC no longer knows by its 404.
        val unknown = client.getAgentInvitation(agent, "CUNKNOWN00000").exceptionOrNull()
        assertEquals(404, (unknown as HmrcApiException).status.value)
    }
}
