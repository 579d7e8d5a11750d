/*
 * A shared singleton function that ignores its argument and always returns null.
 */
package unnamed

object NullFunction : Function1<Any?, Any?> {
    fun invokeNull(index: Any?): Any? {
        return null
    }

    override fun invoke(index: Any?): Any? {
        return invokeNull(index)
    }
}
