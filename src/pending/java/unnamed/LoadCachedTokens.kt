package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens

/**
 * The stored nonce serves as the access token, and no refresh token is kept.
 */
private suspend fun PublicApiClient.loadCachedTokens(): BearerTokens? = getNonce()?.let { BearerTokens(it, null) }
