package unnamed

/**
 * Ignores its argument and always returns null, whatever is passed.
 */
object NullFunction : (Any?) -> Nothing? {
    fun returnNull(obj: Any?): Nothing? = null

    override operator fun invoke(obj: Any?): Nothing? = returnNull(obj)
}
