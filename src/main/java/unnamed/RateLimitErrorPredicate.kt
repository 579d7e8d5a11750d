/*
 * A Throwable predicate that passes each check to the client's rate-limit error test.
 */
package unnamed

private class RateLimitErrorPredicate(
    private val client: PublicApiClient,
) : (Throwable) -> Boolean {
    override fun invoke(e: Throwable): Boolean = client.isRateLimitError(e)
}
