/*
 * Pairs two foreign dividends income results into a ForeignDividendsResult, or null if either is
 * absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerThree {
  public suspend operator fun invoke(
    a: Result<ForeignDividendsIncome>?,
    b: Result<ForeignDividendsIncome>?,
  ): ForeignDividendsResult? = if (a != null && b != null) {
    ForeignDividendsResult(a, b)
  } else null
}
