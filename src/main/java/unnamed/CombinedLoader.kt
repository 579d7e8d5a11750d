/*
 * Fetches coding-out data and stateful underpayments for one tax year concurrently, then bundles
 * both into a CodingOutState.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.combinedLoader(
    service: InvitationService,
    nino: String,
    taxYear: String
): CodingOutState {
    // The lambda receives the async coroutine's own scope.
    val codingOutDeferred = async { StatefulCodingLambda(service, nino, taxYear).invokeWith(this) }
    val underpaymentsDeferred = async {
        service.taxApiClient.getCodingOutUnderpayments(nino, taxYear, copyState = "STATEFUL")
    }

    // Awaiting only after both calls start lets the two requests overlap.
    val codingOut = codingOutDeferred.await()
    val statefulUnderpayments = underpaymentsDeferred.await()

    return CodingOutState(taxYear, codingOut, statefulUnderpayments)
}
