/*
 * Emits one Unit on the owner's refreshSignal per runSuspend call.
 */
package unnamed

internal class SignalEmitter(
    private val owner: InvitationService,
) {
    suspend fun runSuspend() {
        owner.refreshSignal.emit(Unit)
    }
}
