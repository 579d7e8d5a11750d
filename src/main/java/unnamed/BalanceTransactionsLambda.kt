/*
 * Fetches the balance and transactions for the account's NINO. In test mode, any non-null result
 * is swapped for a report built from the held date.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import uk.co.norviria.pcmtd.data.SABalanceAndTransactions

class BalanceTransactionsLambda(private val invitationService: InvitationService, private val account: ActiveAccount, private val date: LocalDate) {
    suspend fun runAndGet(scope: CoroutineScope): Result<SABalanceAndTransactions?> {
        val apiClient = invitationService.taxApiClient
        val nino = account.nino
        val result = apiClient.fetchBalanceAndTransactions(nino)
        // A failure or a null body passes through untouched; only a successful non-null fetch in
        // test mode is replaced.
        return result.map { balanceAndTransactions ->
            if (invitationService.testMode() && balanceAndTransactions != null) {
                SelfAssessmentCalculator.buildBalanceReport(date)
            } else {
                balanceAndTransactions
            }
        }
    }
}
