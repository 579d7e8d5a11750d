/*
 * Closed set of results: not found with a message, failure carrying a throwable, success, or
 * already set.
 */
package unnamed

sealed class PageResult {
    data class NotFound(private val message: String): PageResult()
    data class AddFailure(val error: Throwable): PageResult()
    object Success: PageResult()
    object AlreadySet: PageResult()
}
