/*
 * Suspend job that emits one Unit on the service's refreshSignal whenever it runs.
 */
package unnamed

internal class EmitUpdateSignal(private val service: InvitationService) : SuspendJob {
    override suspend fun runSuspended() {
        service.refreshSignal.emit(Unit)
    }
}
