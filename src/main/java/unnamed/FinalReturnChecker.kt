/*
 * Turns savings income rows from the repository into one of two typed models, then checks the
 * result. Each method fetches the section first, writes every key and value pair through a
 * structure writer, then validates. Any failure becomes a failed Result: a failed fetch is
 * returned as is, while a write error or validation message is thrown inside runCatching and
 * caught there.
 */
package unnamed

internal class FinalReturnChecker {

    companion object {
        /** Loads the savings income data into UK savings account data, fills in missing interest and validates it */
        fun validateFromId(dataRepository: DataRepository): Result<Any> {
            // A failed lookup leaves before runCatching, so the original error passes through
            // unwrapped.
            val inputData = dataRepository.findData(ReturnSection.SAVINGS_INCOME).getOrElse { return Result.failure(it) }

            return runCatching {
                // The cast checks only that the object is a List, so an element that is not a Pair
                // fails later, during destructuring, and runCatching still catches it.
                @Suppress("UNCHECKED_CAST")
                inputData as List<Pair<String, List<DataCell>>>
                val data = UkSavingsAccountsData()
                val writer = StructWriter(data.data)
                // Writing stops at the first rejected value. Values already written stay in the
                // model, but the model is dropped with the failure.
                inputData.forEach { (key, value) ->
                    val writerResult = writer.writeValues(key, value)
                    when (writerResult) {
                        is PageResult.AddFailure -> throw writerResult.error
                        else -> Unit
                    }
                }

                // This runs after every write and before validation, so validation sees the
                // filled-in interest values.
                data.getAccounts().forEach(UkSavingsAccountsData.UkSavingsAccountRecord::fillMissingInterest)

                data.validate()?.let { throw IllegalArgumentException(it) }

                data
            }
        }

        /** Loads the savings income data into other savings data and validates it */
        fun validateFromSavingsSchedule(dataRepository: DataRepository): Result<Any> {
            val inputData = dataRepository.findData(ReturnSection.SAVINGS_INCOME).getOrElse { return Result.failure(it) }

            return runCatching {
                @Suppress("UNCHECKED_CAST")
                inputData as List<Pair<String, List<DataCell>>>
                val data = OtherSavings()
                val writer = StructWriter(data.data)
                inputData.forEach { (key, value) ->
                    val writerResult = writer.writeValues(key, value)
                    when (writerResult) {
                        is PageResult.AddFailure -> throw writerResult.error
                        else -> Unit
                    }
                }

                data.getValidityError()?.let { throw IllegalArgumentException(it) }

                data
            }
        }
    }
}
