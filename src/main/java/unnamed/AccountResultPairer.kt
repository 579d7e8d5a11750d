/*
 * Pairs an account with its income result; the Unit argument goes unused.
 */
package unnamed

internal class AccountResultPairer {

    internal suspend fun pairUp(
        account: ActiveAccount,
        result: Result<PartnershipIncome>,
        unitFlow: Unit,
    ): Pair<ActiveAccount, Result<PartnershipIncome>> = Pair(account, result)
}
