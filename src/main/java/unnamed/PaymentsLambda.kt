/*
 * Fetches payments for the account's NINO between the start and end dates. In test mode, any
 * non-null result is replaced with a generated payment report.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import uk.co.norviria.pcmtd.data.SAPayments

class PaymentsLambda(private val invitationService: InvitationService, private val account: ActiveAccount, private val startDate: LocalDate, private val endDate: LocalDate) {
    suspend fun runAndGet(scope: CoroutineScope): Result<SAPayments?> {
        val apiClient = invitationService.taxApiClient
        val nino = account.nino
        // Both dates are turned into text because the client takes its date bounds as strings.
        val startText = DateFormatter.format(startDate)
        val endText = DateFormatter.format(endDate)
        val result = apiClient.fetchPayments(nino, startText, endText)
        return result.map { payments ->
            if (invitationService.testMode() && payments != null) {
                // The report builder takes the end date before the start date.
                SelfAssessmentCalculator.buildPaymentReport(endDate, startDate)
            } else {
                payments
            }
        }
    }
}
