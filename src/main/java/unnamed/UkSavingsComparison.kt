/*
 * Compares source-data savings accounts with HMRC accounts by equivalent names and turns the
 * differences into a change set. Accounts matched by name become pairs. Leftover accounts with
 * interest on either side are paired in list order as renames, and any surplus ones become adds or
 * drops. Any matched or renamed pair whose interest differs becomes an update. isMatched holds
 * only when that change set is empty.
 */
package unnamed

import kotlin.math.min

class UkSavingsComparison(val result: Result<UkSavingsAccountsData>,
                          private val hmrcAccounts: UKSavingsAccounts) : StatusFlags {
    fun getErrorMessage(): String? {
        return result.exceptionOrNull()?.message
    }

    fun getDataAccounts(): List<UkSavingsAccountsData.UkSavingsAccountRecord> {
        val data = result.getOrNull()
        return data?.getAccounts()?: emptyList()
    }

    override val isComplete: Boolean get() {
        return getDataAccounts().isNotEmpty()
    }

    override val isValid: Boolean get() {
        return hmrcAccounts.savingsAccounts.any {
            it.taxedUkInterest > 0 || it.untaxedUkInterest > 0
        }
    }

    override val isMatched: Boolean get() {
        return getChanges().isEmpty()
    }

    /**
     * True only when the data side has no accounts, or failed, and no HMRC account has positive
     * interest.
     */
    fun isEmptyResult(): Boolean {
        return !(this.isComplete || this.isValid)
    }

    fun getMatchedPairs(): List<Pair<UkSavingsAccountsData.UkSavingsAccountRecord, UKSavingsAccount>> {
        val matchedPairs = mutableListOf<Pair<UkSavingsAccountsData.UkSavingsAccountRecord, UKSavingsAccount>>()

        for (account in getDataAccounts()) {
            // Each data account pairs with the first HMRC account whose name is equivalent; data
            // accounts without such a match are left out.
            hmrcAccounts.savingsAccounts.find { it.name.namesEquivalent(account.getAccountName()) }
                ?.let { matchedPairs.add(account to it) }
        }
        return matchedPairs
    }

    fun getUnmatchedDataAccounts(): List<UkSavingsAccountsData.UkSavingsAccountRecord> {
        val unmatchedAccounts = mutableListOf<UkSavingsAccountsData.UkSavingsAccountRecord>()
        for (account in getDataAccounts()) {
            // skipped when names match or the account has no interest
            if ((account.getTaxedUkInterest()!= 0.0 || account.getUntaxedUkInterest() != 0.0) &&
                hmrcAccounts.savingsAccounts.all {
                    !it.name.namesEquivalent(account.getAccountName())
                }) {
                unmatchedAccounts.add(account)
            }
        }
        return unmatchedAccounts
    }

    fun getUnmatchedHmrcAccounts(): List<UKSavingsAccount> {
        val unmatchedAccounts = mutableListOf<UKSavingsAccount>()
        for (account in hmrcAccounts.savingsAccounts) {
            // skipped when names match or the account has no interest
            if (getDataAccounts().all{
                !it.getAccountName().namesEquivalent(account.name) &&
                        (account.taxedUkInterest != 0.0 || account.untaxedUkInterest != 0.0)
            }) {
            unmatchedAccounts.add(account)
            }
        }
        return unmatchedAccounts
    }

    fun getChanges(): Map<String, List<Pair<UkSavingsAccountsData.UkSavingsAccountRecord?, UKSavingsAccount?>>> {
        val changes = mutableMapOf<String, List<Pair<UkSavingsAccountsData.UkSavingsAccountRecord?, UKSavingsAccount?>>>()

        val unmatchedData = getUnmatchedDataAccounts()
        val unmatchedHmrc = getUnmatchedHmrcAccounts()
        val changeCount = min(unmatchedData.size, unmatchedHmrc.size)

        // Leftovers are paired by position: unmatched data [D1, D2, D3] and unmatched HMRC [H1]
        // give Rename (D1, H1), Add (D2), (D3), and no Drop.
        val rename = (0 until changeCount).map{unmatchedData[it] to unmatchedHmrc[it]}
        if (rename.isNotEmpty()) {
            changes["Rename"] = rename
        }
        val add = unmatchedData.subList(changeCount, unmatchedData.size).map{it to null}
        if (add.isNotEmpty()) {
            changes["Add"] = add
        }
        // Zero-interest HMRC leftovers are not reported as drops.
        val drop = unmatchedHmrc.subList(changeCount, unmatchedHmrc.size)
            .filter { it.taxedUkInterest != 0.0 || it.untaxedUkInterest != 0.0 }
            .map{null to it}
        if (drop.isNotEmpty()) {
            changes["Drop"] = drop
        }

        // Renamed pairs are also checked for interest differences, using exact Double equality.
        val update = (getMatchedPairs() +  rename).filter {
            it.first.getTaxedUkInterest() != it.second.taxedUkInterest ||
            it.first.getUntaxedUkInterest() != it.second.untaxedUkInterest
        }
        if (update.isNotEmpty()) {
            changes["Update"] = update
        }
        return changes
    }
}
