/*
 * Turns a two-argument content lambda into a per-index function by looking up each item.
 */
package unnamed

internal class IndexedItemContent(
  private val content: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = content(index, items[index])
}
