/*
 * Pairs two foreign income results into a ForeignIncomeDataModel, or null if either is absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerFour {
  public suspend operator fun invoke(
    a: Result<ForeignIncome>?,
    b: Result<ForeignIncome>?,
  ): ForeignIncomeDataModel? = if (a != null && b != null) {
    ForeignIncomeDataModel(a, b)
  } else null
}
