/*
 * Returns the incoming ActiveAccount unchanged and discards the second, Unit argument.
 */
package unnamed

internal class ItemRelay {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
