/*
 * Holds the data-source and HMRC results for pension reliefs and turns them into status flags.
 * parseResponse fills a fresh PensionReliefsSection from the repository's raw pairs and validates
 * it, returning a failed Result on a lookup error, a write error or a validation message. The
 * section accessors give null for a failed side, and the error accessors give its message.
 * Matching compares the two structs only when either side reports data.
 */
package unnamed

/** Paired DataSource/HMRC result for Pension Reliefs with comparison helpers. */
class PensionReliefsResult(
    private val dataResult: Result<PensionReliefsSection>,
    private val hmrcResult: Result<PensionReliefsSection>
) : StatusFlags {

    companion object {
        fun parseResponse(repository: DataRepository): Result<PensionReliefsSection> {
            val rawPairsResult = repository.findData(ReturnSection.PENSION_RELIEFS)
            // Lookup failures skip runCatching and are returned with their original exception.
            if (rawPairsResult.isFailure) return Result.failure(rawPairsResult.exceptionOrNull()!!)
            return runCatching {
                val rawPairs = rawPairsResult.getOrThrow()
                val section = PensionReliefsSection()
                val writer = StructWriter(section.dataStruct)
                for ((key, value) in rawPairs) {
                    val r = writer.writeValues(key, value)
                    // Writing stops at the first pair the struct rejects.
                    if (r is PageResult.AddFailure) throw r.error
                }
                // validationError is null for a section with no data, so an empty response still
                // parses successfully.
                val err = section.validationError
                if (err != null) throw IllegalArgumentException(err)
                section
            }
        }
    }

    val dataSection: PensionReliefsSection? get() = dataResult.getOrNull()
    val hmrcSection: PensionReliefsSection? get() = hmrcResult.getOrNull()

    val dataError: String? get() = dataResult.exceptionOrNull()?.message
    val hmrcError: String? get() = hmrcResult.exceptionOrNull()?.message

    fun matchesSubmission(): Boolean {
        if (hasAnyData()) {
            val dataStruct = dataSection?.dataStruct
            // Example: the data side parsed but HMRC failed, leaving hmrcSection null; isDataMatch
            // gets null, and a false result sets isMatched to false.
            if (dataStruct?.isDataMatch(hmrcSection?.dataStruct, listOf("submittedOn")) != true) return false
        }
        return true
    }

    fun hasAnyData(): Boolean = dataSection?.isDataPresent() == true || hmrcSection?.isDataPresent() == true

    /** Complete = DataSource has data. */
    override val isComplete: Boolean get() = dataSection?.isDataPresent() == true

    /** Valid = HMRC data present. */
    override val isValid: Boolean get() = hmrcSection?.isDataPresent() == true

    /** Matched = data and HMRC sections agree whenever either has data. */
    override val isMatched: Boolean get() = matchesSubmission()
}
