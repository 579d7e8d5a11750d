/*
 * Holds one employment record whose employer, dates, payroll ID and pension flag are serialized
 * with kotlinx.serialization, while its ID and linked financial, student-loan and directorship
 * details are kept in memory only.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS.Amendment.DirectorshipDS
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS.Amendment.EmploymentFinancialDetails
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS.Amendment.StudentLoanBenefits

@Serializable
data class Employment(
    @Transient
    val employmentId: String = "",

    @Transient
    val financialDetail: EmploymentFinancialDetails? = null,

    @Transient
    val studentLoanBenefitsInKind: StudentLoanBenefits? = null,

    @Transient
    val directorshipAndDividendInfo: DirectorshipDS? = null,

    val employerRef: String? = null,
    val employerName: String,
    val startDate: String? = null,
    val cessationDate: String? = null,
    val payrollId: String? = null,
    val occupationalPension: Boolean,
    val dateIgnored: String? = null,
    val submittedOn: String? = null
)
