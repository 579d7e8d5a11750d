/*
 * Acts as an (Int) -> Any? function that returns itemTransform applied to the list element at that
 * index.
 */
package unnamed

class IndexedItemGetter(
    private val itemTransform: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = getItem(p1)

    @Suppress("unused")
    fun getItem(index: Int): Any? {
        return itemTransform(list[index])
    }

}
