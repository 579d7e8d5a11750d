package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class MappingFlowCollector(
    private val collector: FlowCollector<Result<SebsAdjustments>>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : FlowCollector<DataRepository> {
    override suspend fun emit(value: DataRepository) {
        // A fresh DetailSummaryMapper is built for each value, so no mapper state carries over
        // between emissions.
        val result = service.mapResult(value, DetailSummaryMapper(summary))
        collector.emit(result)
    }
}
