package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.Employment
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.NonPayeEmployment

/**
 * HMRC's employment income of a tax year: the employments HMRC holds and those the customer added (each with its
 * financial details), the non-PAYE income and the other employment income.
 */
class EmploymentDetails(
    val employments: List<Employment> = emptyList(),
    val customEmployments: List<Employment> = emptyList(),
    val nonPayeEmployment: NonPayeEmployment? = null,
    val otherEmploymentIncome: EmploymentIncomeDS.OtherEmploymentIncome? = null,
) {
    fun hasAnyEmployment() = employments.isNotEmpty() || customEmployments.isNotEmpty()
}
