package unnamed

private suspend fun sharedFlowEmitter(service: InvitationService) {
    // Unit carries no data; the emission itself is the signal here.
    service.sharedFlow.emit(Unit)
}
