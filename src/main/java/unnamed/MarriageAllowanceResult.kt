/*
 * Builds marriage allowance data from a DataRepository and pairs it with an optional submission
 * result to derive status flags. fromStore writes each stored key/value pair into a fresh
 * MarriageAllowanceData. It yields null when the written struct reports no data, and it turns
 * write failures or validation messages into a failed Result. An instance then reads the data,
 * error messages and submit message from the two results.
 */
package unnamed

class MarriageAllowanceResult(private val dataMarriageAllowanceRes: Result<MarriageAllowanceData?>,
                              private val submitResult: Result<String?>?) : StatusFlags{
    companion object Factory{

        fun fromStore(store: DataRepository): Result<MarriageAllowanceData?> {
            val allowanceResult = store.findData(ReturnSection.MARRIAGE_ALLOWANCE)

            return if (allowanceResult.isSuccess) {
                runCatching {
                    val data = allowanceResult.getOrThrow()
                    val claim = MarriageAllowanceData()
                    val adder = StructWriter(claim.data)
                    data.forEach {
                        val writing = adder.writeValues(it.first, it.second)
                        if(writing is PageResult.AddFailure) throw writing.error }

                    if(claim.hasData()){
                        claim.getValidationError()?.also { throw IllegalArgumentException(it) }
                        claim
                    }
                    else null
                }
            } else {
                // The !! relies on a failed Result always carrying an exception.
                Result.failure(allowanceResult.exceptionOrNull()!!)
            }
        }
    }

    val data get() = dataMarriageAllowanceRes.getOrNull()

    val dataError get() = dataMarriageAllowanceRes.exceptionOrNull()?.message

    val submitError get() = submitResult?.exceptionOrNull()?.message

    val submitMessage get() = submitResult?.getOrNull()

    val isActiveClaimRule get() = submitError?.contains("RULE_ACTIVE_MARRIAGE_ALLOWANCE_CLAIM") ?: false

    val hasMarriageData get() = data?.hasData() ?: false

    override val isComplete: Boolean get() {
        return hasMarriageData
    }

    override val isValid: Boolean get() {
        return false
    }

    override val isMatched: Boolean get() {
        // Counts as matched when there is nothing to submit, when a submission message came back,
        // or when the submit error names the active-claim rule.
        return !isComplete || submitMessage != null || isActiveClaimRule
    }


}
