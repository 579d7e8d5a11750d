package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A setting: a system property, else the environment variable of the same name in upper case with '_', else [default]. */
fun serverSetting(key: String, default: String): String =
    System.getProperty(key) ?: System.getenv(key.uppercase().replace('.', '_')) ?: default

/** The vendor's account server; its sign-in service answers under signin/. */
val accountServerUrl: String get() = serverSetting("mtd.accountServer", "https://app.service.example:8124")

/**
 * The outcome of signing in to the vendor's sign-in service: the tokens that AccountSession then
 * sends to the account server as bearer tokens.
 */
data class LoginResult(
    val email: String,
    val clientId: String,
    val tokens: BearerTokens?,
    val validation: Validation,
) {
    data class Validation(val isValid: Boolean, val message: String = "")

    @Serializable
    private data class SignInRequest(val email: String, val password: String)

    @Serializable
    private data class RefreshRequest(val refreshToken: String)

    @Serializable
    private data class SignInTokens(val accessToken: String, val refreshToken: String, val email: String, val clientId: String)

    companion object {
        private fun client() = HttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }

        /** Signs in with [email] and [password]; a refusal gives a result whose validation is not valid. */
        suspend fun signIn(email: String, password: String): Result<LoginResult> = runCatching {
            client().use { http ->
                val response = http.post("$accountServerUrl/signin") {
                    contentType(ContentType.Application.Json)
                    setBody(SignInRequest(email.trim(), password))
                }
                if (!response.status.isSuccess()) {
                    LoginResult(email, "", null, Validation(false, "Sign-in refused: ${response.status}"))
                } else {
                    val tokens: SignInTokens = response.body()
                    LoginResult(tokens.email, tokens.clientId, BearerTokens(tokens.accessToken, tokens.refreshToken), Validation(true))
                }
            }
        }

        /** A fresh sign-in for [refreshToken], or null when the sign-in service refuses it. */
        suspend fun refresh(refreshToken: String): LoginResult? = runCatching {
            client().use { http ->
                val response = http.post("$accountServerUrl/signin/refresh") {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(refreshToken))
                }
                if (!response.status.isSuccess()) null
                else response.body<SignInTokens>().let {
                    LoginResult(it.email, it.clientId, BearerTokens(it.accessToken, it.refreshToken), Validation(true))
                }
            }
        }.getOrNull()
    }
}
