/*
 * Installs a Ktor client plugin that logs HMRC's correlation header, and offers two helpers: one
 * rethrows cancellation out of a Result, the other derives OAuth scopes from an account.
 */
package unnamed

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import java.util.concurrent.CancellationException
import uk.co.norviria.common.log.Log

/**
 * Shared Ktor plugin that logs the `X-CorrelationId` HMRC returns on each response.
 */
object CorrelationIdPlugin {
	val plugin: ClientPlugin<Unit> = createClientPlugin("CorrelationIdLogging") {
		onResponse { response ->
			val correlationId = response.headers["X-CorrelationId"]
			// Responses without the header are not logged.
			if (correlationId != null) {
				val request = response.call.request
				Log.i(
					"HMRC ${request.method.value} ${request.url.encodedPath} returned " +
						"${response.status.value} with X-CorrelationId: $correlationId"
				)
			}
		}
	}

	/**
	 * Successes, and failures caused by any other exception type, are returned unchanged.
	 */
	fun <T> ignoreCancellation(result: Result<T>): Result<T> {
		// Re-throw coroutine cancellation instead of keeping it as a Result failure.
		val e = result.exceptionOrNull()
		if (e is CancellationException) {
			throw e
		}
		return result
	}
	fun scopesFor(account: ActiveAccount) = buildSet {
			if (account.hasAgent()) add(OAuthScope.AGENT)
			// Example: an agent account with a non-null client but a blank nino still gets ITSA
			// alongside AGENT.
			if (account.nino.isNotBlank() || (account.hasAgent() && account.client != null)) add(OAuthScope.ITSA)
			if (account.vrn.isNotBlank() || (account.hasAgent() && account.client != null)) add(OAuthScope.VAT)
		}
}
