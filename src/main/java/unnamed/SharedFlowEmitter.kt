/*
 * Pushes Unit onto the service's refreshSignal, once from the function and twice per runSuspend
 * call.
 */
package unnamed

private suspend fun sharedFlowEmitter(service: InvitationService) {
    service.refreshSignal.emit(Unit)
}

internal class SharedFlowEmitter(
    private val owner: InvitationService,
) {
    suspend fun runSuspend() {
        owner.refreshSignal.emit(Unit)
        owner.refreshSignal.emit(Unit)
    }
}
