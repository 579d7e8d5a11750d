/*
 * Loads an account's balance, payments and penalties at the same time and bundles them into one
 * loaded balance state. Each part runs as its own async child of the given scope, so all three
 * requests start before any result is awaited.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.datetime.LocalDate

class AccountSummaryLambda(private val invitationService: InvitationService, private val account: ActiveAccount, private val endDate: LocalDate, private val startDate: LocalDate) {
    suspend fun runAndGet(scope: CoroutineScope): BalanceState.Loaded {
        val balanceDeferred = scope.async {
            BalanceTransactionsLambda(invitationService, account, endDate).runAndGet(this)
        }
        val paymentsDeferred = scope.async {
            PaymentsLambda(invitationService, account, startDate, endDate).runAndGet(this)
        }
        val penaltiesDeferred = scope.async {
            PenaltiesLambda(invitationService, account).runAndGet(this)
        }
        // Each part arrives as a Result and is stored as it is, so a failed fetch reaches the
        // loaded state as a failure value.
        val balance = balanceDeferred.await()
        val payments = paymentsDeferred.await()
        val penalties = penaltiesDeferred.await()
        return BalanceState.Loaded(balance, payments, penalties)
    }
}
