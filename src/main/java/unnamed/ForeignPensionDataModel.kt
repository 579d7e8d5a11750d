/*
 * Pairs two parse results for foreign pension income, one for each source, and derives the
 * completeness, validity and match flags. parseFrom writes each repository entry into a new
 * ForeignPensionIncome and throws on the first AddFailure. It then prunes empty lists and throws
 * on a validity error, and mapCatching captures any throw as a failed Result.
 */
package unnamed

data class ForeignPensionDataModel(
  val dataPensions: Result<ForeignPensionIncome>,
  val hmrcPensions: Result<ForeignPensionIncome>
): StatusFlags {
  companion object {
    fun parseFrom(repository: DataRepository): Result<ForeignPensionIncome> = repository.findData(ReturnSection.FOREIGN_PENSION_INCOME)
      .mapCatching { entries ->
        ForeignPensionIncome().also { income ->
          StructWriter(income.data).run {
            entries.forEach { (h, vs) ->
              val result = writeValues(h, vs)
              if (result is PageResult.AddFailure) throw result.error
            }
          }
          // Both empty lists are removed before the validity check, so they are not left in the
          // struct.
          if (income.foreignPensions.isEmpty()) income.data.removeDataValue("foreignPensions")
          if (income.overseasPensionContributions.isEmpty()) income.data.removeDataValue("overseasPensionContributions")
          income.getValidityError()?.let { throw IllegalArgumentException(it) }
        }
      }
  }

  val dataError get() = dataPensions.exceptionOrNull()?.message
  val hmrcError get() = hmrcPensions.exceptionOrNull()?.message

  fun isMatching(): Boolean =
    if (!hasAnyData()) true else
      dataPensions.getOrNull()?.data?.isDataMatch(hmrcPensions.getOrNull()?.data) == true

  fun hasAnyData() = dataPensions.getOrNull()?.hasEntries() == true || hmrcPensions.getOrNull()?.hasEntries() == true

  /**
   * isComplete looks only at data-side entries and isValid only at HMRC-side entries; a failed
   * Result counts as false.
   */
  override val isComplete: Boolean get() = dataPensions.getOrNull()?.hasEntries() == true
  override val isValid: Boolean get() = hmrcPensions.getOrNull()?.hasEntries() == true
  override val isMatched: Boolean get() = isMatching()
}
