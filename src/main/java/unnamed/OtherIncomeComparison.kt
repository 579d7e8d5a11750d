package unnamed

class OtherIncomeComparison(
    private val dataOtherIncomeRes: Result<OtherIncome?>,
    private val hmrcOtherIncomeRes: Result<OtherIncome?>
) : StatusFlags {
    companion object {
        /**
         * List fields removed from the struct after loading when they end up empty.
         */
        private val overlappingKeys = listOf(
            "postCessationReceipts",
            "allOtherIncomeReceivedWhilstAbroad",
            "benefitFromPreOwnedAssets"
        )

        /**
         * Loader for OtherIncome, which handles both the parsing and validation of the data.
         * The validation ensures that the loaded DataStruct is in a valid state, otherwise it throws an exception that is captured in the Result.
         */
        fun loadAndValidate(repository: DataRepository): Result<OtherIncome?> {
            // Unlike the expenses loader, this always yields an OtherIncome and always validates,
            // even when there are no records.
            return repository.findData(ReturnSection.OTHER_INCOME).mapCatching { records ->
                val temp = OtherIncome()
                val writer = StructWriter(temp.getDataStruct())

                records.forEach { record ->
                    val result = writer.writeValues(record.first, record.second)
                    // The first failing record aborts the load and discards earlier writes.
                    if (result is PageResult.AddFailure) {
                        throw result.error
                    }
                }
                // Remove list fields that ended up empty.
                for (listField in overlappingKeys) {
                    // Pruning runs before validation, so validityCheck never sees an empty list
                    // field.
                    if (temp.getDataStruct().getListDataStruct(listField).isEmpty())
                        temp.getDataStruct().removeDataValue(listField)
                }


                // STRICT VALIDATION HERE
                val error = temp.getValidityError()
                if (error != null) {
                    throw IllegalArgumentException(error)
                }

                temp
            }
        }
    }
    val dataIncome: OtherIncome?
        get() = dataOtherIncomeRes.getOrNull()

    val hmrcIncome: OtherIncome?
        get() = hmrcOtherIncomeRes.getOrNull()

    val dataError: String?
        get() = dataOtherIncomeRes.exceptionOrNull()?.message

    val hmrcError: String?
        get() = hmrcOtherIncomeRes.exceptionOrNull()?.message

    fun checkMatch(): Boolean {
        // With no income on either side this matches, even if one or both loads failed.
        if (hasAnyData()) {
            // A null local side facing HMRC income is a mismatch.
            if (dataIncome?.getDataStruct()?.isDataMatch(hmrcIncome?.getDataStruct(), kotlin.collections.listOf("submittedOn")) != true) {
                return false
            }
        }
        return true
    }

    fun getSubmittedOn(): String? {
        // Uses the HMRC side only; null when HMRC data is absent, failed or undated.
        return hmrcIncome?.submittedOn?.let(DateFormatter::formatDate)
    }

    fun hasAnyData(): Boolean {
        return dataIncome?.hasAnyIncome() == true || hmrcIncome?.hasAnyIncome() == true
    }

    /**
     * Uses hasAnyIncome, so a struct with only a submission date is not complete.
     */
    override val isComplete: Boolean get() {
        // local data exists
        return dataIncome?.hasAnyIncome() ?: false
    }

    override val isValid: Boolean get() {
        // HMRC data exists and is valid (parser succeeded)
        return hmrcIncome?.hasAnyIncome() ?: false
    }

    override val isMatched: Boolean get() =
        checkMatch()
}
