package unnamed

/**
 * No state is held, so sharing one instance across flows works.
 */
internal class AccountPassThroughTwo2 {
    // Combine transform: keeps the account and ignores the Unit trigger.
    suspend fun passThrough(
        account: ActiveAccount,
        @Suppress("UNUSED_PARAMETER") unit: Unit,
    ): ActiveAccount = account
}
