/*
 * Pairs two foreign pension income results into a ForeignPensionDataModel, or null if either is
 * absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerFive {
  public suspend operator fun invoke(
    a: Result<ForeignPensionIncome>?,
    b: Result<ForeignPensionIncome>?,
  ): ForeignPensionDataModel? = if (a != null && b != null) {
    ForeignPensionDataModel(a, b)
  } else null
}
