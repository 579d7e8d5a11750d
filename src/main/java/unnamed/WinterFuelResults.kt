package unnamed

/**
 * Winter Fuel Payment results from the data side and from HMRC.
 * Each side is a [Result] — success with the charges (null when there are none) or failure with a message.
 */
class WinterFuelResults(
    private val dataResult: Result<WinterFuelCharges?>,
    private val hmrcResult: Result<WinterFuelCharges?>,
) : StatusFlags {

    fun getDataSubmission(): WinterFuelCharges? = dataResult.getOrNull()

    fun getHmrcSubmission(): WinterFuelCharges? = hmrcResult.getOrNull()

    fun getDataError(): String? = dataResult.exceptionOrNull()?.message

    fun getHmrcError(): String? = hmrcResult.exceptionOrNull()?.message

    fun isMatching(): Boolean {
        // No data side and no HMRC data - nothing to compare, treat as matching
        if (getDataSubmission() == null && getHmrcSubmission()?.hasData() != true) return true
        // submittedOn and source are left out of the comparison, so a different timestamp or label
        // alone is not a mismatch. With no data side this gives false.
        return getDataSubmission()?.getStruct()?.isDataMatch(
            getHmrcSubmission()?.getStruct(),
            listOf("submittedOn", "source")
        ) ?: false
    }
    fun hasAnyData(): Boolean = getDataSubmission()?.hasData() == true || getHmrcSubmission()?.hasData() == true

    /**
     * Complete depends only on the data side and valid only on the HMRC side; neither looks at the
     * other.
     */
    override val isComplete: Boolean get() = getDataSubmission()?.hasData() == true

    override val isValid: Boolean get() = getHmrcSubmission()?.hasData() == true

    override val isMatched: Boolean get() = isMatching()

    companion object ResultLoader {

        // A repository failure is passed on as is. No values gives success with null, and a
        // rejected value or failed validity check gives a failure.
        fun load(repository: DataRepository): Result<WinterFuelCharges?> {
            val items = repository.findData(ReturnSection.WINTER_FUEL_PAYMENT)
                .getOrElse { e -> return Result.failure(e) }

            return runCatching {
                val cont = WinterFuelCharges()
                val writer = StructWriter(cont.getStruct())
                items.forEach { (path, value) ->
                    // Stop at the first value the struct rejects
                    writer.writeValues(path, value).also {
                        if (it is PageResult.AddFailure) throw it.error
                    }
                }
                if (!cont.hasData()) null else {
                    // throw error on validation failure
                    cont.getValidityError()?.let { throw IllegalArgumentException(it) }
                    cont
                }
            }
        }
    }
}
