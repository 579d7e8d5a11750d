/*
 * Loads other capital gains data from a DataRepository and compares a local copy with the HMRC
 * copy to derive status flags. fromStore writes each stored key/value pair into a fresh
 * OtherCapitalGainsData and drops any list key whose list turned out empty. It then runs
 * validationError, turning write failures and validation messages into a failed Result. An
 * instance reads the data and error messages from both results: completeness follows the local
 * copy, validity follows the HMRC copy, and matching compares the two structs while ignoring
 * submittedOn.
 */
package unnamed

class OtherCapitalGainsResult(private val dataOtherCapitalGainsRes: Result<OtherCapitalGainsData>,
                              private val hmrcOtherCapitalGainsRes: Result<OtherCapitalGainsData>): StatusFlags {
    companion object Factory {

        fun fromStore(store: DataRepository): Result<OtherCapitalGainsData> {
            val capitalGainsResult = store.findData(ReturnSection.OTHER_CAPITAL_GAINS)

            return if (capitalGainsResult.isSuccess) {
                runCatching {
                    val data = capitalGainsResult.getOrThrow()
                    val capitalGains = OtherCapitalGainsData()
                    val adder = StructWriter(capitalGains.data)
                    data.forEach {
                        val writing = adder.writeValues(it.first, it.second)
                        if(writing is PageResult.AddFailure) throw writing.error }

                    // Removes list keys whose lists are empty before validation runs and before
                    // the struct is returned.
                    if(capitalGains.cryptoAssets.isEmpty()) capitalGains.data.removeDataValue("cryptoassets")
                    if(capitalGains.otherGains.isEmpty()) capitalGains.data.removeDataValue("otherGains")
                    if(capitalGains.unlistedShares.isEmpty()) capitalGains.data.removeDataValue("unlistedShares")

                    capitalGains.validationError?.also { throw IllegalArgumentException(it) }
                    capitalGains
                }
            } else {
                // The !! relies on a failed Result always carrying an exception.
                Result.failure(capitalGainsResult.exceptionOrNull()!!)
            }
        }
    }


    val otherCapitalGains get() = dataOtherCapitalGainsRes.getOrNull()

    val hmrcOtherCapitalGains get() = hmrcOtherCapitalGainsRes.getOrNull()

    val dataError get() = dataOtherCapitalGainsRes.exceptionOrNull()?.message

    val hmrcError get() = hmrcOtherCapitalGainsRes.exceptionOrNull()?.message

    // submittedOn is ignored when comparing local and HMRC data
    val isSubmittedOnMatching get() = !hasAnyData || (otherCapitalGains?.data?.isDataMatch(
        hmrcOtherCapitalGains?.data,
        listOf("submittedOn")
    ) == true)

    /**
     * Yields the HMRC copy's submittedOn value formatted by DateFormatter, or null when there is
     * no HMRC data or no date.
     */
    val formattedValidationError get() = (hmrcOtherCapitalGains?.submittedOn)?.run { DateFormatter.formatDate(this) }

    /**
     * True if either copy has any entries. When neither does, isSubmittedOnMatching counts the two
     * copies as matched.
     */
    val hasAnyData get() = otherCapitalGains?.hasAnyEntries() == true || hmrcOtherCapitalGains?.hasAnyEntries() == true

    override val isComplete: Boolean get() {
        return otherCapitalGains?.hasAnyEntries() ?: false
    }

    override val isValid: Boolean get() {
        return hmrcOtherCapitalGains?.hasAnyEntries() ?: false
    }

    override val isMatched: Boolean get() {
        return isSubmittedOnMatching
    }


}
