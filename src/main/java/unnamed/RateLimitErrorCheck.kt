/*
 * Turns the client's rate-limit test into a plain Throwable-to-Boolean predicate.
 */
package unnamed

private class RateLimitErrorCheck(
    private val client: PublicApiClient,
) : (Throwable) -> Boolean {
    override fun invoke(e: Throwable): Boolean = client.isRateLimitError(e)
}
