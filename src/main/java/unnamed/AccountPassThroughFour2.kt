package unnamed

/**
 * No fields, so one instance can safely back several flows.
 */
internal class AccountPassThroughFour2 {
    // Combine transform: keeps the account and ignores the Unit trigger.
    suspend fun passThrough(
        account: ActiveAccount,
        @Suppress("UNUSED_PARAMETER") unit: Unit,
    ): ActiveAccount = account
}
