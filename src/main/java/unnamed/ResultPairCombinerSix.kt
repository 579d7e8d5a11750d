/*
 * Pairs two foreign reliefs results into a ForeignReliefsResult, or null if either is absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerSix {
  public suspend operator fun invoke(
    a: Result<ForeignReliefs>?,
    b: Result<ForeignReliefs>?,
  ): ForeignReliefsResult? = if (a != null && b != null) {
    ForeignReliefsResult(a, b)
  } else null
}
