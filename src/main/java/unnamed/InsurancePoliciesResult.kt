/*
 * Pairs two parse outcomes of insurance policy income, one from local data and one labelled hmrc,
 * and derives status flags from them. A failed Result yields a null side plus its exception
 * message, so every flag treats a failure like an empty side. parseInsurancePolicies builds each
 * side by filling a fresh struct, dropping empty lists and validating it.
 */
package unnamed

class InsurancePoliciesResult(
    private val dataResult: Result<InsurancePoliciesIncome>,
    private val hmrcResult: Result<InsurancePoliciesIncome>,
): StatusFlags {

    val data get() = dataResult.getOrNull()
    val hmrc get() = hmrcResult.getOrNull()

    val dataError get() = dataResult.exceptionOrNull()?.message
    val hmrcError get() = hmrcResult.exceptionOrNull()?.message


    /**
     * When neither side has entries, the pair counts as matching. Otherwise the local struct must
     * exist and match the hmrc one with submittedOn ignored, so a failed local parse alongside
     * hmrc entries gives false.
     */
    fun isMatching(): Boolean {
        if (this.hasAnyData()) {
            if (data?.dataStruct?.isDataMatch(hmrc?.dataStruct, listOf("submittedOn")) != true) return false
        }
        return true
    }


    val formattedSubmittedOn get() = hmrc?.submittedOn?.let { DateFormatter.formatDate(it) }


    fun hasAnyData(): Boolean = (data?.hasAnyEntries() == true || hmrc?.hasAnyEntries() == true)


    /**
     * isComplete looks only at the local side and isValid only at the hmrc side.
     */
    override val isComplete: Boolean get() = data?.hasAnyEntries() ?: false
    override val isValid: Boolean get() = hmrc?.hasAnyEntries() ?: false
    override val isMatched: Boolean get() = isMatching()

    companion object {
        private val entryKeys = listOf("lifeInsurance", "capitalRedemption", "lifeAnnuity", "voidedIsa", "foreign")

        fun parseInsurancePolicies(repository: DataRepository): Result<InsurancePoliciesIncome> =
            repository.findData(ReturnSection.INSURANCE_POLICIES_INCOME).mapCatching {
                val income = InsurancePoliciesIncome()
                val writer = StructWriter(income.dataStruct)
                it.forEach { p ->
                    val result = writer.writeValues(p.first, p.second)
                    // Stops at the first failed write, so later pairs are never written.
                    if (result is PageResult.AddFailure) throw result.error
                }

                // remove any list values that are empty
                entryKeys.forEach {
                    // Runs before validation, so the struct is checked without its empty list
                    // fields.
                    if (income.dataStruct.getListDataStruct(it).isEmpty() ) income.dataStruct.removeDataValue(it) }

                // A non-null validation message becomes a failed Result carrying that text.
                income.validate()?.let { throw IllegalArgumentException(it) }
                return@mapCatching income
            }
    }
}
