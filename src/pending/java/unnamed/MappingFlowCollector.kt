package unnamed

import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcmtd.data.BusinessSummary

    private class MappingFlowCollector<T>(
        private val collector: FlowCollector<Result<SebsAdjustments>>,
        private val appModel: AppModel,
        private val summary: BusinessSummary,
    ) : FlowCollector<DataRepository> {
        /**
         * Each repository emitted upstream becomes one mapped adjustments result emitted
         * downstream, in the same order.
         */
        override suspend fun emit(value: DataRepository) {
            collector.emit(appModel.mapRepository(value, SummaryMapper(summary)::mapSummary))
        }
    }
