package unnamed

private suspend fun combineResults(
    taxYear: String,
    hmrcKey: String,
    data: Result<TaxLiabilityAdjustments>,
    hmrc: Pair<String, Result<TaxLiabilityAdjustments>>?,
): TaxLiabilityResult {
    // The HMRC result is kept only when its key matches hmrcKey; otherwise it is null.
    val hmrcResult = hmrc?.let { (key, r) -> r.takeIf { key == hmrcKey } }
    return TaxLiabilityResult(taxYear, data, hmrcResult)
}
