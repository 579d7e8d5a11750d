/*
 * Turns an index into the function's result for that list element.
 */
package unnamed

class IndexedListMapper(private val function: (Any?) -> Any?, private val list: List<Any?>) : Function1<Any?, Any?> {
    fun itemAt(i: Int): Any? = function(list[i])

    /**
     * The argument must be a Number; toInt drops any fraction, so 2.7 reads element 2.
     */
    override operator fun invoke(p1: Any?): Any? = itemAt((p1 as Number).toInt())
}
