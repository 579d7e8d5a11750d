package unnamed

/**
 * Holds no state; the output is always the same account instance.
 */
internal class AccountPassThroughThree2 {
    // Combine transform: keeps the account and ignores the Unit trigger.
    suspend fun passThrough(
        account: ActiveAccount,
        @Suppress("UNUSED_PARAMETER") unit: Unit,
    ): ActiveAccount = account
}
