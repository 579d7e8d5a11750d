/*
 * Compares UK dividend income parsed from source data with the HMRC figures. Each side is held as
 * a Result, so a parse failure is carried as an error message instead of being thrown.
 * parseUkDividends builds the data side from a repository. The StatusFlags properties then report
 * whether each side has dividends and whether the two structs match, and both sides being empty
 * counts as a match.
 */
package unnamed

class UkDividendsComparison(val dataDividends: Result<UkDividendsIncome>,
                            val hmrcDividends: Result<UkDividendsIncome>): StatusFlags {
    fun isDataMatch(): Boolean {
        if (!bothEmpty()) {
            // Once either side has dividends, a failed or null data side gives false here.
            if (!(dataDividends.getOrNull()?.data?.isDataMatch(hmrcDividends.getOrNull()?.data) ?: false))
                return false
        }
        return true
    }

    fun getDataError(): String? {
        return dataDividends.exceptionOrNull()?.message
    }

    fun getHmrcError(): String? {
        return hmrcDividends.exceptionOrNull()?.message
    }

    fun bothEmpty(): Boolean {
        // Elvis binds tighter than &&, so each side is tested separately, and a failed Result
        // counts as empty.
        return dataDividends.getOrNull()?.hasNoDividends() ?: true &&
                hmrcDividends.getOrNull()?.hasNoDividends() ?: true
    }

    override val isComplete: Boolean get() {
       return dataDividends.getOrNull()?.hasNoDividends() == false
    }

    override val isValid: Boolean get() {
        return hmrcDividends.getOrNull()?.hasNoDividends() == false
    }

    override val isMatched: Boolean get() {
        return isDataMatch()
    }

    companion object {
        fun parseUkDividends(repository: DataRepository): Result<UkDividendsIncome> {
            val dividendsResult = repository.findData(ReturnSection.UK_DIVIDENDS)
            return if (dividendsResult.isSuccess) {
                try {
                    val ukDividends = dividendsResult.getOrThrow()
                    val data = UkDividendsIncome()
                    val writer = StructWriter(data.data)
                    ukDividends.forEach {
                        val writeResult = writer.writeValues(it.first, it.second)
                        // The first value the struct rejects stops parsing; the throw is caught
                        // below and returned as a failure.
                        if (writeResult is PageResult.AddFailure) {
                            throw writeResult.error
                        }
                    }

                    data.validityCheck()?.let { error ->
                        throw IllegalArgumentException(error)
                    }

                    Result.success(data)
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            } else {
                Result.failure(dividendsResult.exceptionOrNull()!!)
            }
        }
    }
}
