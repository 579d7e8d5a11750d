/*
 * Passes its ActiveAccount argument straight through, so null in gives null out.
 */
package unnamed

internal class ItemPassThrough {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
