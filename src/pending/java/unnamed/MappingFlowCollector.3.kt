package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MappingFlowCollector<T>(
    private val collector: FlowCollector<Result<TaxLiabilityAdjustments>>,
    private val service: InvitationService,
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so a value that is not a DataRepository fails here at emit.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit(
            service.convertData(
                value as DataRepository,
                ResultConverter::convert,
            ),
        )
    }
}
