package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class ResultMappingCollector(
    private val collector: FlowCollector<Result<UkPbsAdjustments>>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : FlowCollector<DataRepository> {
    override suspend fun emit(value: DataRepository) {
        // Uses the same DetailSummaryMapper as MappingFlowCollector; which result type comes back
        // depends on the collector's type.
        val result = service.mapResult(value, DetailSummaryMapper(summary))
        collector.emit(result)
    }
}
