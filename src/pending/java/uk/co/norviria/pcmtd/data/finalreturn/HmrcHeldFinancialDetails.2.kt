/*
 * Holds employment financial details as serializable data: an outer record with submission and
 * ignore dates wraps one optional employment, whose fields hold strings, flags and nested records.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode input that omits any key;
 * dates stay unparsed strings.
 */
@Serializable
data class HmrcHeldFinancialDetails(
    val submittedOn: String? = null,
    val dateIgnored: String? = null,
    val employment: FinancialEmployment? = null,
) {
    /**
     * Its Boolean flags are nullable, so a missing value stays distinct from false after decoding.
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
