/*
 * Emits Unit on the owner's refreshSignal each time runSuspend is called.
 */
package unnamed

private class EmitUpdatedSignal(private val owner: InvitationService) {
    suspend fun runSuspend() {
        owner.refreshSignal.emit(Unit)
    }
}
