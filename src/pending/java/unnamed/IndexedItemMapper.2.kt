package unnamed

/** Maps a list index to the transformed item at that position. */
internal class IndexedItemMapper<T, R>(private val transform: (T) -> R, private val items: List<T>) : (Int) -> R {
    /**
     * Transform runs on every call without caching. An out-of-range index throws.
     */
    private fun getItem(index: Int): R = transform(items[index])

    override fun invoke(index: Int): R = getItem(index)
}
