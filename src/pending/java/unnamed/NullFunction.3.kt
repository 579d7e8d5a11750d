package unnamed

/**
 * Returns null for every argument, including null.
 */
object NullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
