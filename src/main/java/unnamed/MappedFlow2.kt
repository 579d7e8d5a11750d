/*
 * Turns a flow of DataRepository values into a flow of adjustment results. Collecting it collects
 * the source flow, and each repository goes through InvitationService.convertData with
 * ResultConverter.convert before the result is emitted downstream.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow2(
    private val flow: Flow<DataRepository>,
    private val service: InvitationService,
) : Flow<Result<TaxLiabilityAdjustments>> {
    override suspend fun collect(collector: FlowCollector<Result<TaxLiabilityAdjustments>>) {
        flow.collect(MappingFlowCollector(collector, service))
    }

    private class MappingFlowCollector<T>(
        private val collector: FlowCollector<Result<TaxLiabilityAdjustments>>,
        private val service: InvitationService,
    ) : FlowCollector<T> {
        /**
         * The cast depends on the source flow emitting only DataRepository values.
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
}
