/*
 * Pairs a local and an HMRC load of high income child benefit data and derives completion,
 * validity and match flags from them. Each load is a Result that may hold null. On failure the
 * object reads as null and the exception message is exposed instead.
 * validateHighIncomeChildBenefit fills a new struct from the stored entries. It returns null
 * instead of an empty object when nothing was written, so a non-null local value from it has data.
 */
package unnamed

class HighIncomeChildBenefitResult(
    private val dataHighIncomeChildBenefitRes: kotlin.Result<HighIncomeChildBenefit?>,
    private val hmrcHighIncomeChildBenefitRes: kotlin.Result<HighIncomeChildBenefit?>,
) : StatusFlags {

    val dataHighIncomeChildBenefit: HighIncomeChildBenefit? get() = dataHighIncomeChildBenefitRes.getOrNull()
    val hmrcHighIncomeChildBenefit: HighIncomeChildBenefit? get() = hmrcHighIncomeChildBenefitRes.getOrNull()

    val dataErrorMessage: String? get() = dataHighIncomeChildBenefitRes.exceptionOrNull()?.message
    val hmrcErrorMessage: String? get() = hmrcHighIncomeChildBenefitRes.exceptionOrNull()?.message

    // With nothing on either side the data counts as consistent; otherwise it must match, ignoring the submission timestamp
    fun isSubmissionConsistent(): Boolean {
        // A non-null local object alone triggers the comparison, even when HMRC has nothing. If
        // local is null and HMRC is null or empty, the check passes without comparing. If local is
        // null and HMRC has data, the safe call yields null and the check fails.
        if ((dataHighIncomeChildBenefit != null || hmrcHighIncomeChildBenefit?.hasData() == true) &&
            dataHighIncomeChildBenefit?.data?.isDataMatch(
                hmrcHighIncomeChildBenefit?.data,
                listOf("submittedOn")
            ) != true) return false
        return true
    }

    /**
     * Uses hasData on both sides, so a present but empty object does not count.
     */
    fun hasAnyData(): Boolean =
        dataHighIncomeChildBenefit?.hasData() == true || hmrcHighIncomeChildBenefit?.hasData() == true

    override val isComplete: Boolean get() {
        return dataHighIncomeChildBenefit?.hasData() == true
    }

    override val isValid: Boolean get() {
        return hmrcHighIncomeChildBenefit?.hasData() == true
    }

    override val isMatched: Boolean get() = isSubmissionConsistent()

    companion object {
        fun validateHighIncomeChildBenefit(
            store: DataRepository,
        ): kotlin.Result<HighIncomeChildBenefit?> {
            val found = store.findData(ReturnSection.HIGH_INCOME_CHILD_BENEFIT)
            return found.mapCatching { entries ->
                val benefit = HighIncomeChildBenefit()
                val writer = StructWriter(benefit.data)
                entries.forEach { (key, values) ->
                    val result = writer.writeValues(key, values)
                    if (result is PageResult.AddFailure)
                        throw result.error
                }
                // An empty struct becomes a successful null result, not a failure, and skips the
                // validity check.
                if (!benefit.hasData()) {
                    null
                } else {
                    // A validity error is thrown as an IllegalArgumentException, which mapCatching
                    // turns into a failed Result carrying that message.
                    benefit.getValidityError()?.let { e -> throw IllegalArgumentException(e) }
                    benefit
                }
            }
        }
    }
}
