/*
 * Drops the key of each TaxLiabilityAdjustments result and emits its value downstream; a null pair
 * or a failed result emits null instead.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class TaxLiabilityAdjustmentsResultCollector<T>(private val collector: FlowCollector<TaxLiabilityAdjustments?>) :
    FlowCollector<Pair<T, Result<TaxLiabilityAdjustments>>?> {
    override suspend fun emit(value: Pair<T, Result<TaxLiabilityAdjustments>>?) {
        collector.emit(value?.second?.getOrNull())
    }
}
