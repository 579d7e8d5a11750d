/*
 * Joins a tax year's data-file adjustments with an optional HMRC result into one
 * TaxLiabilityResult, using a suspend function object that forwards to a private helper.
 */
package unnamed

private suspend fun combineResults(
    taxYear: String,
    hmrcKey: String,
    data: Result<TaxLiabilityAdjustments>,
    hmrc: Pair<String, Result<TaxLiabilityAdjustments>>?,
): TaxLiabilityResult {
    // The HMRC result is kept only when its key equals hmrcKey; a null pair or any other key gives
    // null.
    val hmrcResult = hmrc?.let { (key, r) -> r.takeIf { key == hmrcKey } }
    return TaxLiabilityResult(taxYear, data, hmrcResult)
}

/** Combines the data files' adjustments with HMRC's for the adjustments dialog of [taxYear]. */
class TaxHeaderCombiner(private val taxYear: String, private val hmrcKey: String) :
    suspend (Result<TaxLiabilityAdjustments>, Pair<String, Result<TaxLiabilityAdjustments>>?) -> TaxLiabilityResult {
    override suspend fun invoke(data: Result<TaxLiabilityAdjustments>, hmrc: Pair<String, Result<TaxLiabilityAdjustments>>?) =
        combineResults(taxYear, hmrcKey, data, hmrc)
}
