package unnamed

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.pcmtd.data.CodingOutStatus

/**
 * The scope argument is unused; each call passes first and second with mode fixed to STATEFUL.
 */
class StatefulCodingLambda(private val service: InvitationService, private val first: String, private val second: String) {
    // The third parameter is left at its default value.
    suspend fun invokeWith(scope: CoroutineScope): Result<CodingOutStatus> = service.taxApiClient.getCodingOutStatus(first, second, mode = "STATEFUL")
}
