/*
 * Turns a flow of DataRepository values into a flow of LossesAndClaimsData results.
 * InvitationService.convertData converts each upstream value, and the collector then emits it
 * downstream. The flow is cold and emits once per source value, in order.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

internal class MappedResultFlow(
	private val source: Flow<DataRepository>,
	private val invitationService: InvitationService,
	private val summary: BusinessSummary,
): Flow<Result<LossesAndClaimsData>> {
	override suspend fun collect(collector: FlowCollector<Result<LossesAndClaimsData>>) {
		// Collection is handed to source, so nothing runs until a collector subscribes.
		source.collect(MappingFlowCollector(collector, invitationService, summary))
	}

	private class MappingFlowCollector(
		private val collector: FlowCollector<Result<LossesAndClaimsData>>,
		private val invitationService: InvitationService,
		private val summary: BusinessSummary,
	): FlowCollector<DataRepository> {
		override suspend fun emit(value: DataRepository) {
			// A fresh fetcher is created for every emitted value
			collector.emit(invitationService.convertData(value, SummaryFetcher(summary)::fetch))
		}
	}
}
