/*
 * Converts serializable student-loan payrolled benefits into an amendment type by writing both
 * nullable fields into a schema struct; any exception thrown becomes a failed Result.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.source.DataStruct
import unnamed.SchemaDefinitions
import unnamed.StructWriter

@Serializable
data class StudentLoanBenefitsInKind(
    val submittedOn: String? = null,
    val payrolledBenefits: Double? = null,
) {
    fun asStudentLoanBenefitsInKindDS(): Result<EmploymentIncomeDS.Amendment.StudentLoanBenefits> {
        return runCatching {
            val struct: DataStruct = SchemaDefinitions.requireStruct("StudentLoanBenefitsInKind")
            val writer = StructWriter(struct)
            writer.setString("submittedOn", submittedOn)
            writer.setDouble("payrolledBenefits", payrolledBenefits)
            // Wraps the struct the writer filled, so both set calls must come first.
            EmploymentIncomeDS.Amendment.StudentLoanBenefits(struct)
        }
    }
}
