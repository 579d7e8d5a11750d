package unnamed

internal class ValuePassthroughFour {
    // Keeps the account and ignores the trigger value
    suspend operator fun invoke(account: ActiveAccount, unit: Unit): ActiveAccount {
        // Returns the same account instance passed in; no copy is made.
        return account
    }
}
