/*
 * Turns each DataRepository received from an upstream flow into a consolidated UK property annual
 * result and forwards it downstream, one emission per repository.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.pcmtd.data.BusinessSummary

class AltMappingCollector(
    private val collector: FlowCollector<Result<UkPropertyAnnualData>?>,
    private val app: AppModel,
    private val summary: BusinessSummary
) : FlowCollector<DataRepository> {
    /**
     * AppModel.resolve runs the loader on the repository, and its result goes downstream even when
     * null.
     */
    override suspend fun emit(value: DataRepository) =
        collector.emit(
            AppModel.resolve(
                app = app,
                context = value,
                loader = { UkPropertyAnnualResult.fetchConsolidatedData(it, summary) }
            )
        )
}
