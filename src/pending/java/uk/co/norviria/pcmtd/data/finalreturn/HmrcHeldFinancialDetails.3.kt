/*
 * Declares a kotlinx.serialization model of employment financial details, where an empty outer
 * serializable class wraps one nested data class whose fields are all nullable.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * The outer class holds no properties and serves only as a namespace for the nested type.
 */
@Serializable
class HmrcHeldFinancialDetails {

    /**
     * Every field defaults to null, so decoding input that lacks any key still succeeds; dates
     * stay plain strings and are not parsed.
     */
    @Serializable
    data class FinancialEmployment(
        val employmentSequenceNumber: String? = null,
        val payrollId: String? = null,
        val companyDirector: Boolean? = null,
        val closeCompany: Boolean? = null,
        val directorshipCeasedDate: String? = null,
        val startDate: String? = null,
        val cessationDate: String? = null,
        val occupationalPension: Boolean? = null,
        val disguisedRemuneration: Boolean? = null,
        val offPayrollWorker: Boolean? = null,
        val employer: Employer? = null,
        val pay: Pay? = null,
        val customerEstimatedPay: CustomerEstimatedPay? = null,
        val deductions: Deductions? = null,
        val benefitsInKind: BenefitsInKind? = null,
    )

}
