/*
 * Wraps a flow of DataRepository values as a cold flow of Result<SebsAdjustments>.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class BusinessSummaryFlow(
    private val source: Flow<DataRepository>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : Flow<Result<SebsAdjustments>> {
    override suspend fun collect(collector: FlowCollector<Result<SebsAdjustments>>) {
        // Every collection re-collects source, and MappingFlowCollector maps each upstream value
        // before passing it downstream.
        source.collect(MappingFlowCollector(collector, service, summary))
    }
}
