/*
 * Returns its ActiveAccount argument as is, whatever the Unit argument holds.
 */
package unnamed

internal class PassThroughStage {
  suspend operator fun invoke(item: ActiveAccount?, ignored: Unit?): ActiveAccount? = item
}
