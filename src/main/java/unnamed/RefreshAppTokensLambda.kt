/*
 * Gets a new app-only token through the client and stores its access token as the nonce, which the
 * cached-token loader reads back. Any failure is logged and gives null, so the auth plugin gets no
 * tokens.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

import uk.co.norviria.common.log.Log

/**
 * The refresh params are never read; the new token comes only from the app token request.
 */
internal suspend fun PublicApiClient.refreshAppTokens(it: RefreshTokensParams): BearerTokens? {
    val result = executeWithClient { client -> requestAppTokenLambda(client) }
    return result.fold(
        onSuccess = { requestAppTokenLambda ->
            // Store the access token as nonce
            setNonce(requestAppTokenLambda.accessToken)
            Log.i(tag = Log.tag) { "Refreshed app-only HMRC client credentials token" }
            BearerTokens(requestAppTokenLambda.accessToken, null)
        },
        onFailure = { e ->
            Log.e(tag = Log.tag) { "Error refreshing app-only token: ${e.message}" }
            null
        },
    )
}
