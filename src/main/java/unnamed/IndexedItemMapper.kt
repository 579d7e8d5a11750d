/*
 * Turns an item list and a content-type lookup into an index function. Out-of-range indexes throw.
 */
package unnamed

class IndexedItemMapper(
    private val getContentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        return getContentType(items[index])
    }

    override fun invoke(index: Int): Any? {
        return mapItem(index)
    }
}
