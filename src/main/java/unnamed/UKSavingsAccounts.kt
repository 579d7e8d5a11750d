/*
 * Holds the list of savings accounts that UkSavingsComparison uses as the HMRC side.
 */
package unnamed

data class UKSavingsAccounts(val savingsAccounts: List<UKSavingsAccount>)
