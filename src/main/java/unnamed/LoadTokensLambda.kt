/*
 * Builds bearer tokens from shared mutable references, so tokens written there elsewhere are
 * picked up on the next load.
 */
package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlin.jvm.internal.Ref
import uk.co.norviria.common.log.Log

class LoadTokensLambda(
	private val accessTokenRef: Ref.ObjectRef<String?>,
	private val refreshTokenRef: Ref.ObjectRef<String?>
){
	suspend fun loadTokens(): BearerTokens? {
		// Without an access token nothing loads; a null refresh token passes through as is.
		val access = accessTokenRef.element ?: return null
		Log.i("Loaded HMRC bearer tokens")
		return BearerTokens(access, refreshTokenRef.element)
	}
}
