package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow2(
    private val flow: Flow<DataRepository>,
    private val service: InvitationService,
) : Flow<Result<TaxLiabilityAdjustments>> {
    /**
     * Each collection collects the source again, converting every repository before it reaches the
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Result<TaxLiabilityAdjustments>>) {
        flow.collect(MappingFlowCollector(collector, service))
    }
}
