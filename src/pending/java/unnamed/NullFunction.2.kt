package unnamed

/**
 * Ignores its argument and always returns null, never Unit.
 */
private object NullFunction : (Any?) -> Unit? {
    private fun nullResult(imageVector: Any?): Nothing? = null
    override fun invoke(imageVector: Any?): Unit? = nullResult(imageVector)
}
