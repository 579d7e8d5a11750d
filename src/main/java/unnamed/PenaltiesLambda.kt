/*
 * Fetches penalties for the account's NINO and returns the client's Result unchanged, with no
 * test-mode substitution.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.pcmtd.data.ItsaPenalties

class PenaltiesLambda(private val invitationService: InvitationService, private val account: ActiveAccount) {
    suspend fun runAndGet(scope: CoroutineScope): Result<ItsaPenalties> {
        val apiClient = invitationService.taxApiClient
        val nino = account.nino
        return apiClient.fetchPenalties(nino)
    }
}
