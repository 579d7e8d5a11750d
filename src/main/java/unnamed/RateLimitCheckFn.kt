/*
 * Exposes the client's rate-limit check as a function value.
 */
package unnamed

class RateLimitCheckFn(
	private val taxApiClient: TaxApiClient
){
	val checkRateLimitError = { e: Throwable ->
		taxApiClient.isRateLimitError(e)
	}
}
