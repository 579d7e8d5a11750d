/*
 * Pairs two parse results for foreign income, one for each source, and derives the status flags
 * from them. parseFrom fills a new ForeignIncome from the repository section. It stops at the
 * first rejected write or a validation error, and mapCatching turns either throw into a failed
 * Result.
 */
package unnamed

data class ForeignIncomeDataModel(
  val dataIncomes: Result<ForeignIncome>,
  val hmrcIncomes: Result<ForeignIncome>
): StatusFlags {
  companion object {
    fun parseFrom(repository: DataRepository): Result<ForeignIncome> = repository.findData(ReturnSection.FOREIGN_INCOME).mapCatching { entries ->
      ForeignIncome().also { income ->
        StructWriter(income.dataStruct).run {
          entries.forEach { (h, vs) ->
            val result = writeValues(h, vs)
            if (result is PageResult.AddFailure) throw result.error
          }
        }
        // An empty unremittable list is removed from the struct before validation and before any
        // later comparison.
        if (income.unremittableIncomes.isEmpty()) income.dataStruct.removeDataValue("unremittableForeignIncome")
        income.validationError?.let { throw IllegalArgumentException(it) }
      }
    }
  }

  val dataError get() = dataIncomes.exceptionOrNull()?.message
  val hmrcError get() = hmrcIncomes.exceptionOrNull()?.message

  /**
   * With no income on either side, the two count as matching; a failed data-side Result otherwise
   * gives false.
   */
  fun isMatching(): Boolean = if (!hasAnyData()) true else
    dataIncomes.getOrNull()?.dataStruct?.isDataMatch(hmrcIncomes.getOrNull()?.dataStruct) == true

  fun hasAnyData() = dataIncomes.getOrNull()?.hasIncome() == true || hmrcIncomes.getOrNull()?.hasIncome() == true

  override val isComplete: Boolean get() = dataIncomes.getOrNull()?.hasIncome() == true
  override val isValid: Boolean get() = hmrcIncomes.getOrNull()?.hasIncome() == true
  override val isMatched: Boolean get() = isMatching()
}
