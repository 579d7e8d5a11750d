/*
 * Identity step for ActiveAccount that never suspends and ignores its Unit input.
 */
package unnamed

/** Returns [item] unchanged. */
internal class ActiveAccountPassThroughStageE {
    suspend fun invokeWithItem(item: ActiveAccount, unit: Unit): ActiveAccount = item
}
