/*
 * Returns a null key for every index, yet reading the item still throws for an index outside the
 * list.
 */
package unnamed

internal class ItemKeyLambda(
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
