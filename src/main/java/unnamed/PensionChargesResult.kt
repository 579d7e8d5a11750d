/*
 * Pairs the outcomes of parsing pension charges from a data source and from HMRC, and derives
 * status flags from them. parseResponse builds one PensionCharges by writing each raw key/value
 * pair from the repository into its struct and then validating it. Any failure along the way
 * becomes a failed Result, whose message is exposed through dataError or hmrcError. The flags read
 * only successful sections, so a failed side behaves as if it held no data.
 */
package unnamed

/** Paired DataSource/HMRC pension charges result with comparison helpers. */
class PensionChargesResult(
    private val dataResult: Result<PensionCharges>,
    private val hmrcResult: Result<PensionCharges>
) : StatusFlags {

    companion object {
        fun parseResponse(repository: DataRepository): Result<PensionCharges> {
            val rawPairsResult = repository.findData(ReturnSection.PENSION_CHARGES)
            // A lookup failure is passed on as it is instead of being caught and rewrapped by
            // runCatching.
            if (rawPairsResult.isFailure) return Result.failure(rawPairsResult.exceptionOrNull()!!)
            return runCatching {
                val rawPairs = rawPairsResult.getOrThrow()
                val charges = PensionCharges()
                val writer = StructWriter(charges.dataStruct)
                for ((key, value) in rawPairs) {
                    val r = writer.writeValues(key, value)
                    // The first pair that cannot be written ends the parse with that error.
                    if (r is PageResult.AddFailure) throw r.error
                }
                val err = charges.validationError()
                if (err != null) throw IllegalArgumentException(err)
                charges
            }
        }
    }

    val dataSection: PensionCharges? get() = dataResult.getOrNull()
    val hmrcSection: PensionCharges? get() = hmrcResult.getOrNull()

    val dataError: String? get() = dataResult.exceptionOrNull()?.message
    val hmrcError: String? get() = hmrcResult.exceptionOrNull()?.message

    fun matchesSubmission(): Boolean {
        if (hasAnyData()) {
            val dataStruct = dataSection?.dataStruct
            // submittedOn is left out of the comparison, and a null data section counts as a
            // mismatch whenever either side has data.
            if (dataStruct?.isDataMatch(hmrcSection?.dataStruct, listOf("submittedOn")) != true) return false
        }
        return true
    }

    fun hasAnyData(): Boolean = dataSection?.hasAnyData() == true || hmrcSection?.hasAnyData() == true

    /** Complete = DataSource has data. */
    override val isComplete: Boolean get() = dataSection?.hasAnyData() == true

    /** Valid = HMRC data present. */
    override val isValid: Boolean get() = hmrcSection?.hasAnyData() == true

    /** Matched = data and HMRC sections agree whenever either has data. */
    override val isMatched: Boolean get() = matchesSubmission()
}
