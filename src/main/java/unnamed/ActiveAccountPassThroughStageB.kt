/*
 * Identity stage for ActiveAccount: nothing suspends, and the Unit argument goes unused.
 */
package unnamed

/** Returns [item] unchanged. */
internal class ActiveAccountPassThroughStageB {
    suspend fun invokeWithItem(item: ActiveAccount, unit: Unit): ActiveAccount = item
}
