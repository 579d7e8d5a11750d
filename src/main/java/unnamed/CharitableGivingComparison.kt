/*
 * Pairs a locally built charitable giving result with HMRC's and reports completeness, validity
 * and matching through StatusFlags. Each side is a Result, so a failed load shows up as null data
 * plus an error message rather than as an exception. fromResult builds one side by writing each
 * repository (id, values) pair into a fresh CharitableGivingData struct and then validating it.
 */
package unnamed

class CharitableGivingComparison(
    dataCharitableGivingRes : Result<CharitableGivingData>,
    hmrcCharitableGivingRes : Result<CharitableGivingData>
) : StatusFlags {

    private val dataResult = dataCharitableGivingRes
    private val hmrcResult = hmrcCharitableGivingRes

    fun getDataResult() : CharitableGivingData? = dataResult.getOrNull()
    fun getHmrcResult() : CharitableGivingData? = hmrcResult.getOrNull()

    fun getDataError() : String? = dataResult.exceptionOrNull()?.message
    fun getHmrcError() : String? = hmrcResult.exceptionOrNull()?.message

    fun isDataMatching() : Boolean {
        // With no data on either side this counts as matched; otherwise the local struct must
        // exist and match the HMRC struct, so HMRC data next to a failed local load gives false.
        return (!hasAnyData())
                || (getDataResult()?.getDataStruct()?.isDataMatch(getHmrcResult()?.getDataStruct()) == true)
    }

    fun hasAnyData() : Boolean {
        return (getDataResult()?.hasData() == true) || (getHmrcResult()?.hasData() == true)
    }

    /**
     * Complete depends only on the local side and valid only on the HMRC side.
     */
    override val isComplete: Boolean get() = getDataResult()?.hasData() == true
    override val isValid: Boolean get() = getHmrcResult()?.hasData() == true
    override val isMatched: Boolean get() = isDataMatching()

    companion object {
        fun fromResult(repository : DataRepository) : Result<CharitableGivingData> {

            val result = repository.findData(ReturnSection.CHARITABLE_GIVING)

            return if (result.isSuccess) {

                try {

                    // The first AddFailure aborts the load, and its error and any validation error
                    // are caught below and returned as a failure.
                    val entries = result.getOrThrow()
                    val charitableGiving = CharitableGivingData()
                    val writer = StructWriter(charitableGiving.getDataStruct())

                    for (entry in entries) {

                        val id = entry.first
                        val values = entry.second
                        val result2 = writer.writeValues(id, values)
                        if (result2 is PageResult.AddFailure) {
                            throw result2.error
                        }
                    }

                    val validError = charitableGiving.getValidationError()
                    if (validError != null) {
                        throw IllegalArgumentException(validError)
                    }

                    Result.success(charitableGiving)
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }else {
                Result.failure(result.exceptionOrNull()!!)
            }
        }
    }
}
