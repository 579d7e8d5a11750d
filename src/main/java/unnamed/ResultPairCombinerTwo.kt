/*
 * Pairs two employment expenses results into an EmploymentExpensesResult, or null if either is
 * absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerTwo {
  public suspend operator fun invoke(
    a: Result<EmploymentExpensesData>?,
    b: Result<EmploymentExpensesData>?,
  ): EmploymentExpensesResult? = if (a != null && b != null) {
    EmploymentExpensesResult(a, b)
  } else null
}
