/*
 * Holds two parse outcomes for other reliefs, one in otherReliefsResult and one in hmrcResult, and
 * derives status flags from them. parseOtherReliefs reads the OTHER_RELIEFS section, writes each
 * key's values into a fresh OtherReliefs through StructWriter, removes empty lists and validates.
 * Any failure along the way comes back as Result.failure. isComplete reads the first result,
 * isValid reads the second, and isMatched compares the two.
 */
package unnamed

class OtherReliefsResult(private val otherReliefsResult: Result<OtherReliefs>, private val hmrcResult: Result<OtherReliefs>) : StatusFlags {

    companion object {
        // High-level function to parse this data
        fun parseOtherReliefs(repository: DataRepository) : Result<OtherReliefs> {
            val res = repository.findData(ReturnSection.OTHER_RELIEFS)
            // A repository failure is passed on with the same exception.
            if (res.isFailure) return Result.failure(res.exceptionOrNull()!!)
            return try {
                val rl = res.getOrNull()!!
                val hh = OtherReliefs()
                val writer = StructWriter(hh.data)
                // The first AddFailure aborts the whole parse. The catch below turns it into a
                // failure, and the partly filled struct is dropped.
                rl.forEach {(key, list) ->
                    when (val ic = writer.writeValues(key, list)) {
                        is PageResult.AddFailure -> throw ic.error
                        else -> {/* Do nothing */}
                    }
                }
                // Drop empty lists so they are not stored as empty entries
                if (hh.maintenancePayments.isEmpty()) {
                    hh.data.removeDataValue("maintenancePayments")
                }
                if (hh.postCessationReliefs.isEmpty()) {
                    hh.data.removeDataValue("postCessationTradeReliefAndCertainOtherLosses")
                }
                if (hh.qualifyingLoanInterestPayments.isEmpty()) {
                    hh.data.removeDataValue("qualifyingLoanInterestPayments")
                }
                // Validation runs after the removals, so it sees the struct without the empty list
                // keys.
                hh.getValidityError()?.let {throw IllegalArgumentException(it)}
                Result.success(hh)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
    }

    val otherReliefs : OtherReliefs? get() = otherReliefsResult.getOrNull()
    val hmrcReliefs : OtherReliefs? get() = hmrcResult.getOrNull()

    /**
     * This is null when the parse succeeded or when the exception has no message.
     */
    val otherReliefsError get() = otherReliefsResult.exceptionOrNull()?.message
    val hmrcReliefsError get() = hmrcResult.exceptionOrNull()?.message

    /**
     * If neither side has reliefs, the two count as matching. Otherwise a missing otherReliefs
     * yields null, which fails the != true test. For example, a failed own parse with reliefs on
     * the hmrc side gives false. The submittedOn key is left out of the comparison.
     */
    val isSubmissionMatching: Boolean get() {
        if (hasAnyData) {
            if (otherReliefs?.data?.isDataMatch(hmrcReliefs?.data, listOf("submittedOn")) != true) return false
        }
        return true
    }

    /**
     * Elvis binds tighter than ||. A failed or empty parse on one side counts as no data, so the
     * result is true when either side has a relief.
     */
    val hasAnyData get() = otherReliefs?.hasAnyReliefs() ?: false || hmrcReliefs?.hasAnyReliefs() ?: false
    override val isComplete: Boolean get() = otherReliefs?.hasAnyReliefs() ?: false
    override val isValid: Boolean get() = hmrcReliefs?.hasAnyReliefs() ?: false
    override val isMatched: Boolean get() = isSubmissionMatching
}
