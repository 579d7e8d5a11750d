package unnamed

// Lambda classes for refresh signal emissions
private class EmitDeletedSignal(private val owner: InvitationService) {
    /**
     * Emits one Unit on refreshSignal, the same signal sent after a delete.
     */
    suspend fun runSuspend() {
        owner.refreshSignal.emit(Unit)
    }
}
