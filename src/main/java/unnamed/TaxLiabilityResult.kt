/*
 * Holds, for one tax year, the outcome of loading tax liability adjustments from local data and
 * from HMRC, each as a Result that may also be null. Every property is derived on access from
 * those two Results: the unwrapped values or error messages, whether they match, whether sending
 * is allowed, which pair to display, and a status line. fromRepository builds the local Result
 * from repository pairs.
 */
package unnamed

class TaxLiabilityResult(
    val taxYear: String,
    private val dataResult: Result<TaxLiabilityAdjustments>?,
    private val hmrcResult: Result<TaxLiabilityAdjustments>?,
) {
    val dataTaxLiability: TaxLiabilityAdjustments? get() = dataResult?.getOrNull()
    val hmrcTaxLiability: TaxLiabilityAdjustments? get() = hmrcResult?.getOrNull()
    val dataError: String? get() = dataResult?.exceptionOrNull()?.message
    val hmrcError: String? get() = hmrcResult?.exceptionOrNull()?.message

    /**
     * A null Result means that side was never loaded; a failed Result does not count as missing.
     */
    val hasMissingResult: Boolean get() = dataResult == null || hmrcResult == null
    val hasHmrcData: Boolean get() = hmrcTaxLiability?.hasData() == true
    val hasDataData: Boolean get() = dataTaxLiability?.hasData() == true

    /** True when the local adjustments match HMRC's, or HMRC holds none and the local ones are empty. */
    val isMatched: Boolean
        get() {
            // With no local value, whether it is missing or failed, the result is never matched.
            val d = dataTaxLiability ?: return false
            // A failed HMRC load also reaches this branch, so it counts as matched when the local
            // data is empty.
            val h = hmrcTaxLiability ?: return !d.hasData()
            return d.matchesExcludingSubmittedOn(h)
        }

    val canSendToHmrc: Boolean
        get() = !hasMissingResult && dataError == null && hmrcError == null && !isMatched

    /**
     * True when HMRC holds data, a local value exists and the two differ; displayPair then shows
     * both, with HMRC's first.
     */
    val isSynced: Boolean get() = hasHmrcData && dataTaxLiability != null && !isMatched

    val displayPair: Pair<TaxLiabilityAdjustments?, TaxLiabilityAdjustments?>
        get() = when {
            isSynced -> Pair(hmrcTaxLiability, dataTaxLiability)
            hasHmrcData -> Pair(hmrcTaxLiability, null)
            else -> Pair(dataTaxLiability, null)
        }

    val statusText: String get() = when {
        // Only HMRC data counts as submitted, so local data alone still shows "None declared".
        hasHmrcData -> "Submitted ${hmrcTaxLiability?.submittedOnDisplay}"
        else -> "None declared"
    }

    companion object {
        /** Parses a [TaxLiabilityAdjustments] from [DataRepository] data. */
        fun fromRepository(repository: DataRepository): Result<TaxLiabilityAdjustments> {
            val pairsResult = repository.getPairsFor(ReturnSection.TAX_LIABILITY_ADJUSTMENTS)
            // A failed repository read is passed through unchanged; exceptions raised inside
            // runCatching become Result.failure.
            return if (pairsResult.isSuccess) runCatching {
                val list = pairsResult.getOrThrow()
                val adjustments = TaxLiabilityAdjustments()
                list.forEach {
                    val addResult = adjustments.tryAddDataValue(it.first, it.second)
                    // The first pair that fails to add stops parsing, and its error becomes the
                    // failure.
                    if (addResult is PageResult.AddFailure) throw addResult.error
                }
                adjustments.validityError()?.let { throw IllegalArgumentException(it) }
                adjustments
            }
            else Result.failure(pairsResult.exceptionOrNull()!!)
        }
    }
}
