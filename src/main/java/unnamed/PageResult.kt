package unnamed

sealed class PageResult {
    /**
     * The message is private, so callers can only match on the type.
     */
    data class FieldNotFound(private val message: String): PageResult()
    data class Failure(val error: Throwable): PageResult()
    object Success: PageResult()
    object Pending: PageResult()
}
