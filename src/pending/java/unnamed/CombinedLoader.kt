package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.combinedLoader(
    service: InvitationService,
    nino: String,
    taxYear: String
): CodingOutDetails {
    // Both requests start before either await, so they run concurrently; a failure in either one
    // fails the enclosing scope.
    val codingOutDeferred = async { statefulCodingLambda(service, nino, taxYear) }
    val underpaymentsDeferred = async {
        service.taxApiClient.getCodingOutUnderpayments(nino, taxYear, copyState = "STATEFUL")
    }

    val codingOut = codingOutDeferred.await()
    val statefulUnderpayments = underpaymentsDeferred.await()

    return CodingOutDetails(taxYear, codingOut, statefulUnderpayments)
}
