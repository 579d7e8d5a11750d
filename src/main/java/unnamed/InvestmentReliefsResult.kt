/*
 * Combines the local and hmrc parse Results for investment reliefs into status flags. If either
 * Result failed, data or hmrc returns null and the matching error getter gives the exception
 * message. parseInvestmentReliefs builds each side by writing repository pairs into a fresh
 * struct, pruning empty lists and validating before returning.
 */
package unnamed

class InvestmentReliefsResult(
    private val dataResult: Result<InvestmentReliefs>,
    private val hmrcResult: Result<InvestmentReliefs>,
): StatusFlags {

    val data get() = dataResult.getOrNull()
    val hmrc get() = hmrcResult.getOrNull()

    val dataError get() = dataResult.exceptionOrNull()?.message
    val hmrcError get() = hmrcResult.exceptionOrNull()?.message


    /**
     * True when neither side has entries. Otherwise a null local side fails the match, and the
     * submittedOn key is left out of the comparison.
     */
    fun isMatching(): Boolean {
        if (this.hasAnyData()) {
            if (data?.dataStruct?.isDataMatch(hmrc?.dataStruct, listOf("submittedOn")) != true) return false
        }
        return true
    }



    fun hasAnyData(): Boolean = (data?.hasAnyEntries() == true || hmrc?.hasAnyEntries() == true)


    /**
     * A failed local Result makes isComplete false, and a failed hmrc Result makes isValid false.
     */
    override val isComplete: Boolean get() = data?.hasAnyEntries() ?: false
    override val isValid: Boolean get() = hmrc?.hasAnyEntries() ?: false
    override val isMatched: Boolean get() = isMatching()

    companion object {
        // mapCatching runs the block only when findData succeeded, and it turns any throw inside
        // into the returned failure.
        fun parseInvestmentReliefs(repository: DataRepository): Result<InvestmentReliefs> = repository.findData(ReturnSection.INVESTMENT_RELIEFS).mapCatching {
            val reliefs = InvestmentReliefs()
            val writer = StructWriter(reliefs.dataStruct)
            it.forEach { p ->
                val result = writer.writeValues(p.first, p.second)
                // Rethrows the write error itself, so the Result's message is that error's
                // message.
                if (result is PageResult.AddFailure) throw result.error
            }

            // remove any list values that are empty
            if (reliefs.vctSubscriptions.isEmpty()) reliefs.dataStruct.removeDataValue("vctSubscription")
            if (reliefs.eisSubscriptions.isEmpty()) reliefs.dataStruct.removeDataValue("eisSubscription")
            if (reliefs.communityInvestments.isEmpty()) reliefs.dataStruct.removeDataValue("communityInvestment")
            if (reliefs.seedEnterpriseInvestments.isEmpty()) reliefs.dataStruct.removeDataValue("seedEnterpriseInvestment")

            // Validation runs after pruning, on the same struct that is returned.
            reliefs.validate()?.let { e -> throw IllegalArgumentException(e) }
            return@mapCatching reliefs
        }
    }
}
