/*
 * Hands back the ActiveAccount it receives as is; the Unit argument is unused.
 */
package unnamed

internal class ItemForwarder {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
