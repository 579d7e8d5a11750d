package unnamed

// Emite Unit no fluxo de eventos do serviço
internal class EmitUnitLambda(
    private val service: InvitationService,
) : suspend () -> Unit {
    /**
     * eventFlow() is looked up on every invocation, not cached at construction.
     */
    override suspend fun invoke() = service.eventFlow().emit(Unit)
}
