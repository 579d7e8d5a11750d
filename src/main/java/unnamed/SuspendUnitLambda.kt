package unnamed

// Asks the model to read the data again and returns Unit
internal class SuspendUnitLambda(
    private val service: InvitationService,
) : suspend () -> Unit {
    /**
     * Asks the screens' data to be read again; exceptions propagate to the caller.
     */
    override suspend fun invoke() {
        service.refreshSignal.emit(Unit)
    }
}
