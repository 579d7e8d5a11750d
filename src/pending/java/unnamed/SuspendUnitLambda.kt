package unnamed

// Chama refresh() do serviço e retorna Unit
internal class SuspendUnitLambda(
    private val service: InvitationService,
) : suspend () -> Unit {
    /**
     * Any value refresh() returns is discarded; its exceptions propagate to the caller.
     */
    override suspend fun invoke() {
        service.refresh()
    }
}
