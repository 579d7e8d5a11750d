/*
 * Exposes the same rate-limit check as a member function, usable as a method reference.
 */
package unnamed

class RateLimitCheckRef(
	private val taxApiClient: TaxApiClient
){
	fun checkRateLimitError(e: Throwable) =
		taxApiClient.isRateLimitError(e)
}
