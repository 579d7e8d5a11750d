/*
 * Exposes keyed UkPropertyAnnualData results as plain values; each collect re-collects the
 * upstream through UkPropertyAnnualDataResultCollector around the caller's collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UkPropertyAnnualDataFlow(private val flow: Flow<Pair<String, Result<UkPropertyAnnualData>>?>) : Flow<UkPropertyAnnualData?>{
    override suspend fun collect(collector: FlowCollector<UkPropertyAnnualData?>) {
        flow.collect(UkPropertyAnnualDataResultCollector(collector))
    }
}
