/*
 * Joins a savings accounts result with the UKSavingsAccounts value into a UkSavingsComparison; if
 * either input is null, null is returned.
 */
package unnamed

data object ResultPairCombiner : suspend (Result<UkSavingsAccountsData>?, UKSavingsAccounts?) -> UkSavingsComparison? {
    override suspend fun invoke(
        accountsResult: Result<UkSavingsAccountsData>?,
        accounts: UKSavingsAccounts?
    ): UkSavingsComparison? = when {
        accountsResult == null || accounts == null -> null
        else -> UkSavingsComparison(accountsResult, accounts)
    }
}
