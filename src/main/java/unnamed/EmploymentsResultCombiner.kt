/*
 * Builds an EmploymentsDataModel from the income and details results once both have arrived,
 * returning null while either is missing.
 */
package unnamed

import kotlin.Result
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel

public class EmploymentsResultCombiner {
  public suspend operator fun invoke(
    a: Result<EmploymentIncomeDS>?,
    b: Result<EmploymentDetails>?,
  ): EmploymentsDataModel? = if (a != null && b != null) {
    // A failed Result still counts as present and is passed on unopened.
    EmploymentsDataModel(a, b)
  } else null
}
