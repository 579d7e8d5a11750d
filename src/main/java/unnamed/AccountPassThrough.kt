package unnamed

/**
 * Holds no state; the returned account is the same instance passed in.
 */
internal class AccountPassThrough {
    // Combine transform: keeps the account and ignores the Unit trigger.
    suspend fun passThrough(
        account: ActiveAccount,
        @Suppress("UNUSED_PARAMETER") unit: Unit,
    ): ActiveAccount = account
}
