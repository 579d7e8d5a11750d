package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * HMRC-held financial details.
 */
@Serializable
data class HmrcHeldFinancialDetails(val financialEmployment: FinancialEmployment? = null) {

    /**
     * Every field at each level defaults to null, so a payload omitting any nested object still
     * deserializes. Deductions is private and unreadable outside this class.
     */
    @Serializable
    data class FinancialEmployment(
        private val deductions: Deductions? = null,
    ) {
        /** Debt deductions for the employment, which may include student loan debt. */
        @Serializable
        data class Deductions(
            val studentLoans: StudentLoans? = null,
        ) {
            /** Student loan repayment details for the employment, which may include UGL and PGL debt deductions. */
            @Serializable
            data class StudentLoans(
                val uglDeductionAmount: Double? = null,
                val pglDeductionAmount: Double? = null,
            )
        }
    }
}
