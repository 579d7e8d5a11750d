/*
 * Compares the data-side other deductions with HMRC's, each held as a Result so that a load
 * failure shows up as an error message instead of a value. The status flags depend on which side
 * has seafarers and on a struct comparison that ignores submittedOn. loadOtherDeductions builds
 * one side by writing each stored value from the repository into a new struct.
 */
package unnamed

class OtherDeductionsComparison(
    private val dataOtherDeductionsRes: Result<OtherDeductions?>,
    private val hmrcOtherDeductionsRes: Result<OtherDeductions?>
) : StatusFlags {

  val dataOtherDeductions: OtherDeductions?
    get() = dataOtherDeductionsRes.getOrNull()

  val hmrcOtherDeductions: OtherDeductions?
    get() = hmrcOtherDeductionsRes.getOrNull()

  val dataError: String?
    get() {
      val ex = dataOtherDeductionsRes.exceptionOrNull()
      return ex?.message
    }

  val hmrcError: String?
    get() {
      val ex = hmrcOtherDeductionsRes.exceptionOrNull()
      return ex?.message
    }

  val isDataMatch: Boolean
    get() {
      // True when neither side has seafarers. Otherwise the data side must be non-null and its
      // struct must match HMRC's apart from submittedOn, so a missing data side with HMRC
      // seafarers gives false.
      if (this.hasAnyData() && dataOtherDeductions?.dataStruct?.isDataMatch(
              hmrcOtherDeductions?.dataStruct, listOf("submittedOn")
          ) != true
      ) {
        return false
      }
      return true
    }

  /**
   * Only HMRC's submittedOn is formatted; the data side's value is never used.
   */
  val formattedSubmittedOn: String?
    get() {
      val od = hmrcOtherDeductions
      val s = od?.submittedOn
      if (s != null) {
        return DateFormatter.formatDateTime(s)
      }
      return null
    }

  fun hasAnyData(): Boolean {
    return dataOtherDeductions?.hasSeafarers() ?: false || hmrcOtherDeductions?.hasSeafarers()
        ?: false
  }

  override val isComplete: Boolean
    get() = dataOtherDeductions?.hasSeafarers() ?: false

  override val isValid: Boolean
    get() = hmrcOtherDeductions?.hasSeafarers() ?: false

  override val isMatched: Boolean
    get() {
      return this.isDataMatch
    }

  companion object {
    /**
     * A write failure or validity error is caught and returned as a failure, not thrown.
     */
    fun loadOtherDeductions(repository: DataRepository): Result<OtherDeductions?> {

      val loaded = repository.findData(ReturnSection.OTHER_DEDUCTIONS)
      if (loaded.isSuccess) {
        try {
          val list = loaded.getOrThrow()
          val otherDeductions = OtherDeductions()
          val writer = StructWriter(otherDeductions.dataStruct)
          for ((key, value) in list) {
            val addResult = writer.writeValues(key, value)
            if (addResult is PageResult.AddFailure) {
              throw addResult.error
            }
          }
          // The seafarers entry is removed when its list is empty, before the validity check runs.
          if (otherDeductions.seafarers.isEmpty()) {
            // drop the empty seafarers list
            otherDeductions.dataStruct.removeDataValue("seafarers")
          }
          val error = otherDeductions.validityError
          if (error != null) {
            throw IllegalArgumentException(error)
          } else {
            return Result.success(otherDeductions)
          }
        } catch (e: Throwable) {
          return Result.failure(e)
        }
      } else {
        // A failed Result always holds an exception, so the repository's own failure is passed on
        // unchanged.
        return Result.failure(loaded.exceptionOrNull()!!)
      }
    }
  }
}
