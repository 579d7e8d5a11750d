/*
 * For each DataRepository value, InvitationService converts it using mapSummary bound to the
 * summary, and the resulting Result goes downstream.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class ResultMappingCollector(
    private val collector: FlowCollector<Result<UkPbsAdjustments>>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : FlowCollector<DataRepository> {
    override suspend fun emit(value: DataRepository) {
        // A fresh DetailSummaryMapper is built for each value.
        val result = service.convertData(value, DetailSummaryMapper(summary)::mapSummary)
        // One Result is emitted for each upstream value, in the same order.
        collector.emit(result)
    }
}
