package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.Employment
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.NonPayeEmployment

/**
 * Employments and custom employments together with
 * the non-PAYE employment and other employment income.
 */
data class EmploymentAndDetails(
    val employments: List<Employment>,
    val customEmployments: List<Employment>,
    val nonPayeEmployment: NonPayeEmployment?,
    val otherEmploymentIncome: EmploymentIncomeDS.OtherEmploymentIncome?
) {
    /**
     * True if any employment data
     * is present (employments or custom employments).
     */
    fun hasAnyEmployment( ): Boolean =
        employments.isNotEmpty( ) || customEmployments.isNotEmpty()
}
