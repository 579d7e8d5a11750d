/*
 * Drops the key of each UkPropertyAnnualData result and emits its value; null pairs and failed
 * results are emitted as null, not thrown.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class UkPropertyAnnualDataResultCollector<T>(private val collector: FlowCollector<UkPropertyAnnualData?>) :
    FlowCollector<Pair<T, Result<UkPropertyAnnualData>>?> {
    override suspend fun emit(value: Pair<T, Result<UkPropertyAnnualData>>?) {
        collector.emit(value?.second?.getOrNull())
    }
}
