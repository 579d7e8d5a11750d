package unnamed

// Emite Unit no fluxo de eventos do serviço
internal class EmitUnitTask(
    private val service: InvitationService,
) : suspend () -> Unit {
    /**
     * Same behaviour as EmitUnitLambda; each call emits one Unit to eventFlow().
     */
    override suspend operator fun invoke() = service.refreshSignal.emit(Unit)
}
