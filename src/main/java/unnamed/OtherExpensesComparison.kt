package unnamed

/**
 * Comparison container for "Other Expenses".
 *
 * Responsibility:
 * - Hold the loaded local data and HMRC data
 * - Safely expose them via Result accessors
 * - Provide convenience helpers for UI / data matching
 */
class OtherExpensesComparison(
    private val dataOtherExpensesRes: Result<OtherExpensesClaims?>,
    private val hmrcOtherExpensesRes: Result<OtherExpensesClaims?>
) : StatusFlags {
    companion object {

        /**
         * Passed to isDataMatch by isMatching and also returned by getRequiredFields, so any
         * change here alters both.
         */
        private val comparedFields = listOf(
            "submittedOn"
        )

        fun getRequiredFields(): List<String> = comparedFields

        /**
         * Loader for OtherExpensesClaims, which handles both the parsing and validation of the data.
         * The validation ensures that the loaded DataStruct is in a valid state, otherwise it throws an exception that is captured in the Result.
         */
        fun loadAndValidate(repository: DataRepository): Result<OtherExpensesClaims?> {
            // A failed findData passes through unchanged; anything thrown inside this block, from
            // a write or from validation, becomes Result.failure.
            return repository.findData(ReturnSection.OTHER_EXPENSES).mapCatching { records ->
                val temp = OtherExpensesClaims()
                val writer = StructWriter(temp.dataStruct)

                records.forEach { kv ->
                    val result = writer.writeValues(kv.first, kv.second)

                    // The first failing record aborts the whole load, and the values already
                    // written are dropped with temp.
                    if (result is PageResult.AddFailure) {
                        // If any field fails to add (unknown key, type mismatch), the parser throws
                        throw result.error
                    }
                }

                // An empty struct returns success(null) before validation, so an empty section is
                // never reported as invalid.
                if (!temp.hasData()) {
                    null // returns Result.Success(null)
                } else {
                    // STRICT VALIDATION HERE
                    val error = temp.validityError
                    if (error != null) {
                        throw IllegalArgumentException(error)
                    }

                    temp
                }
            }
        }
    }
    /* ---------- Raw access ---------- */

    fun getData(): OtherExpensesClaims? =
        dataOtherExpensesRes.getOrNull()

    fun getHmrcData(): OtherExpensesClaims? =
        hmrcOtherExpensesRes.getOrNull()

    /**
     * Null both after a successful load and when the failure's exception has no message.
     */
    fun getDataError(): String? =
        dataOtherExpensesRes.exceptionOrNull()?.message

    fun getHmrcError(): String? =
        hmrcOtherExpensesRes.exceptionOrNull()?.message

    /* ---------- Derived helpers ---------- */

    /**
     * Matching logic:
     * - If data is null and hmrcData has no data, consider them matching
     * - Otherwise compare the data structures, ignoring the submission date;
     *   missing local data is non-matching
     */
    fun isMatching(): Boolean {
        // Both empty → match
        if (getData() == null && getHmrcData()?.hasData() != true) {
            // A failed load on either side reads as null, so an absent or failed local load with
            // no HMRC data counts as matching.
            return true
        }

        // Validate data
        if (getData()?.dataStruct?.isDataMatch(getHmrcData()?.dataStruct, comparedFields) != true) {
            // Reached when local data is null but HMRC has data, as well as on a real difference.
            return false
        }
        return true
    }

    fun hasAnyData(): Boolean =
        getData()?.hasData() == true || getHmrcData()?.hasData() == true

    /* ---------- StatusFlags implementation ---------- */

    override val isComplete: Boolean get() {
        // local data exists
        return getData()?.hasData() ?: false
    }

    /**
     * A failed or empty HMRC load reads as null or empty here and gives false.
     */
    override val isValid: Boolean get() {
        // HMRC data exists and is valid (parser succeeded)
        return getHmrcData()?.hasData() ?: false
    }

    override val isMatched: Boolean get() =
        isMatching()
}
