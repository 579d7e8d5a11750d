/*
 * Pairs two pension reliefs results into a PensionReliefsResult, or null if either is absent.
 */
package unnamed

import kotlin.Result

public class ResultPairCombinerOne {
  public suspend operator fun invoke(
    a: Result<PensionReliefsSection>?,
    b: Result<PensionReliefsSection>?,
  ): PensionReliefsResult? = if (a != null && b != null) {
    PensionReliefsResult(a, b)
  } else null
}
