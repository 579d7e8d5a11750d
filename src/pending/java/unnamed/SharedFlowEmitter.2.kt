package unnamed

internal class SharedFlowEmitter(
    private val owner: InvitationService,
) {
    suspend fun runSuspend() {
        // The signals go out in order: secondSignal is not emitted until the emit on firstSignal
        // returns.
        owner.firstSignal().emit(Unit)
        owner.secondSignal().emit(Unit)
    }
}
