/*
 * Tests the account session against a running account server: sign-in yields an unlicensed
 * session, licence claims decide eligibility for a tax year, synced settings keep only recent NINO
 * usage, and checkout leaves the user unpaid while the update feed offers newer installers. The
 * init block sets the server property whenever a test instance is created, before the test body
 * calls any sign-in code. Each test that signs in builds its email from System.nanoTime(), so
 * every run registers a fresh user. The eligibility test builds sessions through reflection and
 * needs no server.
 */
package unnamed

import io.ktor.client.HttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import uk.co.norviria.User
import uk.co.norviria.pcmtd.data.AccountSettings

/**
 * Signing in through the account server's stand-in (stubs/, started by .ci/run; mtd.accountServer points
 * at it) and the licence rules the session applies. Fails when the stand-in is down.
 */
class AccountSessionTest {
    init {
        System.setProperty("mtd.accountServer", serverSetting("mtd.accountServer", "http://127.0.0.1:8124"))
    }

    /**
     * Whole days since the Unix epoch in UTC, from integer division by 86,400,000 ms per day; the
     * usage strings below take the form "day:NINO" with this value.
     */
    private val today = System.currentTimeMillis() / 86_400_000

    @Test
    fun signInBuildsAnUnlicensedSession() = runBlocking {
        // A distinct address per run makes sign-in start from a new user, which is what the
        // settings-key assertion relies on.
        val email = "session-${System.nanoTime()}@example.com"
        val login = LoginResult.signIn(email, "pw").getOrThrow()
        val (session, data) = AccountSession.login(login, null).getOrThrow()
        assertEquals(email, session.email)
        assertTrue(session.user.encryptionKey.isNotBlank(), "a new user gets a settings key")
        assertNull(session.licence, "the licence server's stand-in issues no licence")
        assertFalse(session.isLicensed)
        assertEquals("Free Trial", session.licenceType)
        assertEquals(LicenceStatus.NOT_LICENSED, session.checkEligibility("2026-27"))
        assertNull(data.status.downtime)
        // A refused sign-in never becomes a session.
        val refused = login.copy(validation = LoginResult.Validation(false))
        assertTrue(AccountSession.login(refused, null).isFailure)
    }

    @Test
    fun eligibilityFollowsTheLicenceClaims() {
        // Expiry in epoch seconds, one year ahead; copy(expiry = 1) below sets it to one second
        // after the epoch, long past, which gives NOT_LICENSED.
        val inAYear = System.currentTimeMillis() / 1000 + 365 * 86_400
        fun session(claims: LicenceClaims, usages: List<String> = emptyList()): AccountSession {
            // The constructor is found by its count of five parameters and made accessible, so the
            // arguments must follow its order: user, login, client, claims, usages.
            val ctor = AccountSession::class.java.declaredConstructors.first { it.parameterCount == 5 }
            ctor.isAccessible = true
            val login = LoginResult("a@b.c", "c", null, LoginResult.Validation(true))
            return ctor.newInstance(User("a@b.c"), login, ApiClient(HttpClient()), claims, usages) as AccountSession
        }
        val claims = LicenceClaims("Single", inAYear, 0, "2026-27", 1)
        assertEquals(LicenceStatus.OK, session(claims).checkEligibility("2026-27"))
        // The claims name "2026-27", so asking about the later year "2027-28" gives
        // EARLIER_TAX_YEAR.
        assertEquals(LicenceStatus.EARLIER_TAX_YEAR, session(claims).checkEligibility("2027-28"))
        // Two different NINOs recorded on the current day exceed what these claims allow.
        assertEquals(LicenceStatus.OVER_NINO_LIMIT, session(claims, listOf("$today:AA000001A", "$today:AA000002A")).checkEligibility("2026-27"))
        assertEquals(LicenceStatus.NOT_LICENSED, session(claims.copy(expiry = 1)).checkEligibility("2026-27"))
    }

    @Test
    fun ninoUsageKeepsTheLast40DaysOnTheServer() = runBlocking {
        val email = "usage-${System.nanoTime()}@example.com"
        val (session, _) = AccountSession.login(LoginResult.signIn(email, "pw").getOrThrow(), null).getOrThrow()
        // "Old" was last used 41 days ago, one day past the 40-day window in the test name, so
        // only "Recent" stays in the session and on the server.
        session.syncSettings(
            listOf(
                AccountSettings(name = "Recent", nino = "AA000001A", lastUsedDays = today.toInt()),
                AccountSettings(name = "Old", nino = "AA000002A", lastUsedDays = (today - 41).toInt()),
            ),
            emptyList(),
        )
        assertEquals(listOf("$today:AA000001A"), session.ninoUsages)
        assertEquals(listOf("$today:AA000001A"), session.api.getUserByEmail(email)?.ninos)
        assertEquals(1, session.activeNinoCount)
    }

    @Test
    fun checkoutLeavesTheUserUnpaidAndTheUpdateFeedOffersNewerInstallers() = runBlocking {
        val email = "buyer-${System.nanoTime()}@example.com"
        val (session, _) = AccountSession.login(LoginResult.signIn(email, "pw").getOrThrow(), null).getOrThrow()
        val year = PlanCatalog.currentTaxYear()
        val offers = session.api.getSubscriptionOffers(year).getOrThrow().offers
        assertEquals(PlanCatalog.planFor(0).planType, offers.first().plan.planType)
        val key = session.api.generateProvisioningKey().key
        // The checkout takes the first offered plan type, the year and a freshly generated
        // provisioning key.
        val url = session.api.checkout(offers.first().plan.planType, year, key).url
        assertTrue(url.startsWith(accountServerUrl), url)
        // The billing stand-in takes no payment and the licence server's refuses: the user stays unpaid.
        assertEquals("", session.api.getUserByEmail(email)?.paidLicenceType)
        assertTrue(runCatching { session.refreshLicence() }.isFailure)
        assertFalse(session.isLicensed)

        // The feed lists the installers in STUB_UPDATES_DIR (.ci/run sets one); only newer ones are offered.
        val dir = System.getenv("STUB_UPDATES_DIR") ?: return@runBlocking
        listOf("Test-0.9.0.exe", "Test-99.1.0.exe").forEach { java.io.File(dir, it).writeText("installer") }
        // The updater runs as version "1.0.0", so "0.9.0" is older and must be left out while
        // "99.1.0" must appear.
        val found = uk.co.norviria.updater.AppUpdater("Test", "1.0.0", "$accountServerUrl/updates").checkForUpdates().getOrThrow()
        assertTrue("99.1.0" in found.map { it.version } && found.none { it.version == "0.9.0" }, found.toString())
    }
}
