/*
 * Wraps any stored nonce as a bearer token with no refresh token. Returns null when there is no
 * nonce.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens

internal suspend fun PublicApiClient.loadCachedTokens(): BearerTokens? = getNonce()?.let { BearerTokens(it, null) }
