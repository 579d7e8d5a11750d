/*
 * Turns a flow of DataRepository values into a flow of Result<UkPbsAdjustments>.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

class BusinessSummaryResultFlow(
    private val source: Flow<DataRepository>,
    private val service: InvitationService,
    private val summary: BusinessSummary
) : Flow<Result<UkPbsAdjustments>> {
    override suspend fun collect(collector: FlowCollector<Result<UkPbsAdjustments>>) {
        // Each collect restarts source, and ResultMappingCollector converts every upstream value
        // before forwarding it.
        source.collect(ResultMappingCollector(collector, service, summary))
    }
}
