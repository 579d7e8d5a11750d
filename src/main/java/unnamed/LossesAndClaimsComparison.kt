/*
 * Pairs a local losses-and-claims return with the HMRC one for a business and tax year, and
 * derives status flags and display choices from the pair. Either side may be a failed Result or
 * null, and every flag is a getter, so each read recomputes from both Results.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary

class LossesAndClaimsComparison(
    businessSummary: BusinessSummary,
    taxYear: String,
    private val dataResult: Result<LossesAndClaimsData>?,
    private val hmrcResult: Result<LossesAndClaimsData>?
) {
    companion object {
        fun fetchLossesAndClaims(
            dataRepository: DataRepository,
            businessSummary: BusinessSummary
        ): Result<LossesAndClaimsData> = runCatching {
            // Any failure from the repository, from an add, or from the validity check is thrown
            // inside runCatching and so comes back as a failed Result.
            dataRepository.getDataFor(businessSummary, ReturnSection.LOSSES_AND_CLAIMS)
                .getOrThrow()
                .let { fields ->
                    LossesAndClaimsData().apply {
                        fields.forEach { (fieldPath, cell) ->
                            when(val pr = tryAddDataValue(fieldPath, cell)) {
                                is PageResult.AddFailure -> throw pr.error
                                else -> {  }
                            }
                        }
                        validityError?.let { throw IllegalArgumentException(it) }
                    }
                }
        }
    }

    val businessSummary = businessSummary
    val taxYear = taxYear

    val dataSubmission: LossesAndClaimsData? get() = dataResult?.getOrNull()
    val hmrcSubmission: LossesAndClaimsData? get() = hmrcResult?.getOrNull()

    val dataError: String? get() = dataResult?.exceptionOrNull()?.message
    val hmrcError: String? get() = hmrcResult?.exceptionOrNull()?.message

    val isIncomplete: Boolean get() = dataResult == null || hmrcResult == null
    val hasHmrcData: Boolean get() = hmrcSubmission?.hasData() ?: false
    val hasLocalData: Boolean get() = dataSubmission?.hasData() ?: false
    /**
     * True when the local data equals the HMRC data, or when there is no HMRC side and the local
     * data is empty; false whenever the local side is missing or failed.
     */
    val isMatched: Boolean get() = dataSubmission?.let { hmrcSubmission?.let { hmrc -> it.matchesSubmission(hmrc) } ?: ! it.hasData() } ?: false

    val isValid: Boolean get() =
        ! isIncomplete && dataError == null && hmrcError == null && ! isMatched
    val isSynced: Boolean get() =
        hasHmrcData && dataSubmission != null && ! isMatched

    /**
     * When not synced, only one submission is shown: HMRC's if it has data, otherwise the local
     * one.
     */
    val displaySubmissions: Pair<LossesAndClaimsData?, LossesAndClaimsData?> get() =
        if (isSynced) Pair(hmrcSubmission, dataSubmission)
        else Pair(if (hasHmrcData) hmrcSubmission else dataSubmission, null)

    val declaredStatus: String get() =
        if (hasHmrcData) "Declared"
        else "Undeclared"

    /**
     * The year is the first four characters plus two, so "2023-24" gives "31st Jan 2025"; input
     * that does not parse gives year 0.
     */
    val taxYearEnd: String get() = "31st Jan ${
        (taxYear.take(4).toIntOrNull() ?: -2) + 2
    }"
}
