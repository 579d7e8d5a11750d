/*
 * Refreshes HMRC bearer tokens through the tax API client, sharing the access and refresh token
 * references with the token loader. On success it updates both references, stores encoded copies
 * on the client and passes them to the log callback. An invalid-grant rejection clears the refresh
 * token and fires the error callback.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import kotlin.jvm.internal.Ref
import uk.co.norviria.common.log.Log

class RefreshTokensLambda(
	private val refreshTokenRef: Ref.ObjectRef<String?>,
	private val taxApiClient: TaxApiClient,
	private val accessTokenRef: Ref.ObjectRef<String?>,
	private val tokenKey: String
){
	suspend fun refreshTokens(@Suppress("unused") params: RefreshTokensParams): BearerTokens? {
		val refresh = refreshTokenRef.element
		if (refresh != null) {
			Log.i("Doing HMRC client refresh token")
			taxApiClient.fetchResource(refresh)
				.onSuccess { tokens ->
					Log.i("Successfully refreshed hmrc bearer tokens silently")
					accessTokenRef.element = tokens.accessToken
					refreshTokenRef.element = tokens.refreshToken
					taxApiClient.sessionToken = taxApiClient.settingsRepository.encode(tokens.accessToken)
					// A null refresh token is encoded as an empty string.
					taxApiClient.agentId = taxApiClient.settingsRepository.encode(tokens.refreshToken ?: "")
					taxApiClient.logCallback(tokenKey, taxApiClient.agentId, taxApiClient.sessionToken)
					// Because onSuccess is inline, this returns from refreshTokens itself.
					return BearerTokens(tokens.accessToken, tokens.refreshToken)
				}
				.onFailure { e ->
					Log.w("Failed refreshed hmrc bearer tokens silently")

					if (e is HmrcTokenException && e.isInvalidGrant) {
						Log.w("HMRC rejected the refresh token for $tokenKey, re-authorisation required")
						// Once this is cleared, later calls skip the fetch and return null.
						refreshTokenRef.element = null
						taxApiClient.errorCallback(tokenKey)
					}
				}
		}
		Log.e("No refresh token available for token refresh")
		return null
	}
}
