/*
 * Holds two load attempts for foreign relief data, one local and one labelled HMRC, and derives
 * status flags from them. A failed attempt reads as a null reliefs object and exposes its
 * exception message instead. validateForeignReliefs builds the local side. It writes each stored
 * entry into a new struct, stops at the first write failure, drops an empty list field and fails
 * if the struct reports a validity error.
 */
package unnamed

class ForeignReliefsResult(
    private val dataForeignReliefsRes: kotlin.Result<ForeignReliefs>,
    private val hmrcForeignReliefsRes: kotlin.Result<ForeignReliefs>,
) : StatusFlags {

    val dataForeignReliefs: ForeignReliefs? get() = dataForeignReliefsRes.getOrNull()
    val hmrcForeignReliefs: ForeignReliefs? get() = hmrcForeignReliefsRes.getOrNull()

    val dataErrorMessage: String? get() = dataForeignReliefsRes.exceptionOrNull()?.message
    val hmrcErrorMessage: String? get() = hmrcForeignReliefsRes.exceptionOrNull()?.message

    // Local and HMRC data must match, ignoring the submission timestamp
    fun isSubmissionConsistent(): Boolean {
        // When neither side has relief the check passes. If the local side is null, the safe call
        // yields null, which is not true, so the check fails.
        if (hasAnyData() && dataForeignReliefs?.data?.isDataMatch(
                hmrcForeignReliefs?.data,
                listOf("submittedOn")
            ) != true) return false
        return true
    }

    fun hasAnyData(): Boolean =
        dataForeignReliefs?.hasAnyRelief() == true || hmrcForeignReliefs?.hasAnyRelief() == true

    /**
     * Looks only at the local side, while isValid looks only at the HMRC side.
     */
    override val isComplete: Boolean get() {
        return dataForeignReliefs?.hasAnyRelief() == true
    }

    override val isValid: Boolean get() {
        return hmrcForeignReliefs?.hasAnyRelief() == true
    }

    override val isMatched: Boolean get() = isSubmissionConsistent()

    companion object {
        fun validateForeignReliefs(
            store: DataRepository,
        ): kotlin.Result<ForeignReliefs> {
            val found = store.findData(ReturnSection.FOREIGN_RELIEFS)
            return found.mapCatching { entries ->
                val reliefs = ForeignReliefs()
                val writer = StructWriter(reliefs.data)
                entries.forEach { (key, values) ->
                    val result = writer.writeValues(key, values)
                    if (result is PageResult.AddFailure)
                        throw result.error
                }
                // Removes the list field when it has no elements, before the validity check runs
                // on the struct.
                if (reliefs.foreignIncomeTaxCreditRelief.isEmpty()) {
                    reliefs.data.removeDataValue("foreignIncomeTaxCreditRelief")
                }
                // Any exception thrown in this block, including a rethrown write failure, is
                // caught by mapCatching and returned as a failed Result.
                reliefs.getValidityError()?.let { e -> throw IllegalArgumentException(e) }
                reliefs
            }
        }
    }
}
