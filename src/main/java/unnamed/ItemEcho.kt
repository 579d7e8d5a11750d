/*
 * Returns the given ActiveAccount unchanged, null included, ignoring the Unit argument.
 */
package unnamed

internal class ItemEcho {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
