package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlin.time.toDuration
import uk.co.norviria.LoginData
import uk.co.norviria.User
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.ClientSettings

/**
 * Session state built at login.
 *
 * Holds the user, email, clientId, licence claims and the NINO usage list.
 *
 * Licence type, validity, tax year and NINO limit are read from the [licence]
 * claims when present (verified from the licence token returned by the login call).
 * [licence] is null when no token was returned or verification failed; the
 * fields then fall back to [user].
 */
class AccountSession private constructor(
    val user: User,
    private val login: LoginResult,
    val api: ApiClient,
    val licence: LicenceClaims? = null,
    ninoUsages: List<String> = emptyList(),
) {

    /** Tracks "day:nino" usage strings from the rolling 40-day window. */
    var ninoUsages: List<String> = ninoUsages
        private set

    val email: String = user.email
    val clientId: String = login.clientId

    val safeEmail = email.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    val multiFactorAuthTime = user.multiFactorAuthTime

    val releaseTrack = user.releaseTrack

    /** The purchase key, once the account server has made one for this session. */
    var existingProvisioningKey: String? = null

    val licenceType: String get() =
        licence?.reference ?: if (isLicensed) user.paidLicenceType else "Free Trial"

    val isLicensed: Boolean get() =
        licence?.isExpired?.not() ?: (user.paidLicenceExpiry > System.currentTimeMillis()/1000)

    /** Licence tax year, from the licence claims if present */
    val taxYear: String get() = licence?.description ?: user.PTY

    /** Licence nino limit, from the licence claims if present */
    val ninoLimit: Int get() = licence?.count ?: user.PN

    /** Number of NINOs in the rolling 40-day window. */
    val activeNinoCount: Int get() {
        if (ninoUsages.isNotEmpty()) {
            return ninoUsages.size
        }
        val today = kotlin.time.Clock.System.now().toEpochMilliseconds()
            .toDuration(kotlin.time.DurationUnit.MILLISECONDS).inWholeDays
        val windowStart = today - 40
        return user.ninos.filter { it.substringBefore(":").toInt() > windowStart }.size
    }

    /**
     * Verifies if the current user is eligible for a calculation based on the supplied tax year.
     *
     * @param calculationTaxYear The tax year for which the user is attempting to perform a calculation.
     * @return A [LicenceStatus] indicating whether the calculation is permitted or the reason for rejection.
     */
    fun checkEligibility(calculationTaxYear: String): LicenceStatus = when {

        !isLicensed ->
            LicenceStatus.NOT_LICENSED

        taxYear.isNotBlank() && taxYear < calculationTaxYear ->
            LicenceStatus.EARLIER_TAX_YEAR

        ninoLimit > 0 && ninoUsages.size > ninoLimit ->
            LicenceStatus.OVER_NINO_LIMIT

        else -> LicenceStatus.OK

    }

    /**
     * Re-verifies the stored licence token and returns a copy of this
     * session with updated [licence] claims (or `this` if there is no token
     * or verification fails).
     */
    suspend fun refreshLicence(): AccountSession {
        val token = api.getLicence() ?: return this
        val claims = LicenceVerifier.verifyToken(token, email) ?: return this
        // Re-fetch the user, keeping the current one if that fails.
        val freshUser = api.getUserByEmail(email) ?: user
        return AccountSession(freshUser, login, api, claims, ninoUsages)
    }

    /**
     * Syncs local settings to the account.
     * Updates ninoUsages by refreshing timestamps or adding new entries.
     */
    suspend fun syncSettings(accountSettings: List<AccountSettings>, clientSettings: List<ClientSettings>) {

        // 1. BUILD BATCH: Combine account settings and client settings without an account entry
        val usages =
            accountSettings.map { it.ninoUsageString } +
                clientSettings.filter { c ->
                    accountSettings.none { it.nino == c.nino }
                }.map { it.ninoUsageString }

        val today = kotlin.time.Clock.System.now().toEpochMilliseconds()
            .toDuration(kotlin.time.DurationUnit.MILLISECONDS).inWholeDays
        val windowStart = today - 40
        val combined = user.ninos + usages

        // 2. DEDUPLICATE: Keep the latest timestamp for each unique NINO
        val deduped = combined
            .groupBy { it.substringAfter(':') } // Group by NINO (e.g., "AB123456C")
            .map { (_, entries) ->
                entries.maxBy { it.substringBefore(':').toInt() } // Pick the one with the highest (latest) timestamp
            }

        // 3. FILTER: Only keep usages from the last 40 days
        val filtered = deduped
            .filter { it.substringBefore(':').toInt() > windowStart }
            .sorted()

        ninoUsages = filtered

        // 4. PUSH: Only update the user when the usages changed
        if (filtered != user.ninos) {
            api.updateUser(user.copy(ninos = filtered))
        }
    }

    fun close() {
        api.client.close()
    }

    companion object Factory {

        /**
         * Attempts to authenticate the user and establish a session.
         *
         * Any exception thrown during the login process is caught and returned as [Result.failure].
         *
         * @return A [Result] containing the authenticated [AccountSession] and its [LoginData].
         */
        suspend fun login(loginResult: LoginResult, refresh: (suspend (String) -> BearerTokens?)?) = runCatching {

            if (!loginResult.validation.isValid) {
                throw IllegalArgumentException("UserLogin token not validated for ${loginResult.email}")
            }

            val accessToken = loginResult.tokens?.accessToken
            val refreshToken = loginResult.tokens?.refreshToken

            // Client carries the login tokens from here on
            val httpClient = createHttpClient(accessToken, refreshToken, refresh)
            val apiClient = ApiClient(httpClient)
            try {

            // Fetch or create user by email
            val email = loginResult.email
            val fetchedUser = apiClient.getUserByEmail(email)

            // Log in the user; the call returns the licence token
            val (user, licenceToken) = if (fetchedUser != null) {
                val token = apiClient.login(fetchedUser)
                (fetchedUser.takeIf { it.encryptionKey.isNotBlank() } ?: apiClient.getUserByEmail(email) ?: fetchedUser) to token
            } else {
                val templateUser = User(email = email, ninos = emptyList())
                val token = apiClient.login(templateUser)
                val created = apiClient.getUserByEmail(email) ?: throw Exception("Failed to create user ${loginResult.email}")
                created to token
            }

            // Verify the licence token. On failure licence stays null;
            // isLicensed/taxYear/ninoLimit then fall back to user fields
            val licence = licenceToken?.let { LicenceVerifier.verifyToken(it, email) }

            val session = AccountSession(user, loginResult, apiClient, licence)

            // Get service status
            val status = apiClient.getServiceStatus().getOrThrow()

            session to LoginData(status)
            } catch (e: Throwable) {
                httpClient.close()
                throw e
            }
        }

        /**
         * Constructs and configures an Ktor [HttpClient] for the application backend.
         *
         * This function distinguishes between authenticated and unauthenticated states by checking
         * the [accessToken]. It applies a default request pipeline and, if a token is present,
         * an authentication plugin.
         *
         * @param accessToken The access token used for Bearer authentication.
         * @param refreshToken The long-lived token used by the Ktor [Auth] plugin to automatically
         * fetch new access tokens when they expire (401 errors).
         * @return A fully configured [HttpClient] instance.
         */
        fun createHttpClient(accessToken: String?, refreshToken: String?, refresh: (suspend (String) -> BearerTokens?)?): HttpClient {
            return HttpClient {
                installPlugins(accessToken, refreshToken, refresh)
            }
        }

        /**
         * Installs and configures necessary Ktor plugins for the HTTP client.
         *
         * Content negotiation and request defaults are always installed; the bearer
         * authentication plugin only if an [accessToken] is provided.
         */
        private fun HttpClientConfig<*>.installPlugins(accessToken: String?, refreshToken: String?, refresh: (suspend (String) -> BearerTokens?)?) {
            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                })
            }

            if (!accessToken.isNullOrEmpty()) {
                install(Auth) {
                    bearer {
                        loadTokens {
                            BearerTokens(accessToken = accessToken, refreshToken = refreshToken ?: "")
                        }
                        refreshTokens {
                            val user = oldTokens?.refreshToken
                            if (user != null && refresh != null) refresh(user) else null
                        }
                    }
                }
            }

            defaultRequest {
                // The account server's address; accountServerUrl's default is https://app.service.example:8124
                url(accountServerUrl.trimEnd('/') + "/")
            }
        }
    }
}
