package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class MappingFlowCollector(
    private val collector: FlowCollector<Result<SebsAdjustments>>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : FlowCollector<DataRepository> {
    override suspend fun emit(value: DataRepository) {
        // Each value is consolidated afresh, so no state carries over between emissions.
        val result = service.convertData(value) { SeBsasSubmission.consolidateBsas(it, summary) }
        collector.emit(result)
    }
}
