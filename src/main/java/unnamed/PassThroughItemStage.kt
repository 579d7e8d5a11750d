/*
 * Yields the same ActiveAccount it is given, null included; the Unit argument is ignored.
 */
package unnamed

internal class PassThroughItemStage {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
