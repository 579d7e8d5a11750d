/*
 * Holds decoded financial details as nested kotlinx.serialization data classes: the outer record
 * carries status fields, single employment objects and a list of FinancialEmployment entries, each
 * of which may hold one BenefitsInKind of amounts. Every property is nullable with a null default,
 * so a key missing from the input decodes to null instead of failing. All properties are private,
 * so other code can't read them by name and reaches the data only through serialization, equals,
 * hashCode, toString and copy.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * SelfEmployment, PayrollEmployment and DirectorshipEmployment must be serializable for this class
 * to compile. A null financialEmployment means the key was absent, while an empty list means an
 * empty array was present.
 */
@Serializable
data class HmrcHeldFinancialDetails(
    private val msg: String? = null,
    private val code: Int? = null,
    private val type: String? = null,
    private val checksum: String? = null,
    private val submissionId: String? = null,
    private val selfEmployment: SelfEmployment? = null,
    private val payrollEmployment: PayrollEmployment? = null,
    private val directorshipEmployment: DirectorshipEmployment? = null,
    private val financialEmployment: List<FinancialEmployment>? = null,
    private val completeDeclaration: Boolean? = null
) {
    /**
     * Each element of the financialEmployment array decodes to one of these. Its submissionId is a
     * separate field from the outer one, and nothing here links the two.
     */
    @Serializable
    data class FinancialEmployment(
        private val customerDeclaredEmployment: Boolean? = null,
        private val incorrectEmployment: Boolean? = null,
        private val submissionDate: String? = null,
        private val submissionId: String? = null,
        private val employmentId: String? = null,
        private val employerName: String? = null,
        private val benefitsInKind: BenefitsInKind? = null,
        private val incomeTaxDeducedFromPay: Double? = null,
    ) {
        /**
         * Each amount decodes on its own, so a missing item stays null, which differs from an
         * explicit 0.0.
         */
        @Serializable
        data class BenefitsInKind(
            private val accommodation: Double? = null,
            private val assets: Double? = null,
            private val assetTransfer: Double? = null,
            private val beneficialLoan: Double? = null,
            private val car: Double? = null,
            private val carFuel: Double? = null,
            private val educationalServices: Double? = null,
            private val entertaining: Double? = null,
            private val expenses: Double? = null,
            private val medicalInsurance: Double? = null,
            private val telephone: Double? = null,
            private val service: Double? = null,
            private val taxableExpenses: Double? = null,
            private val van: Double? = null,
            private val vanFuel: Double? = null,
            private val mileage: Double? = null,
            private val nonQualifyingRelocationExpenses: Double? = null,
            private val nurseryPlaces: Double? = null,
            private val otherItems: Double? = null,
            private val paymentsOnEmployeesBehalf: Double? = null,
            private val personalIncidentalExpenses: Double? = null,
            private val qualifyingRelocationExpenses: Double? = null,
            private val employerProvidedProfessionalSubscriptions: Double? = null,
            private val employerProvidedServices: Double? = null,
            private val incomeTaxPaidByDirector: Double? = null,
            private val travelAndSubsistence: Double? = null,
            private val vouchersAndCreditCards: Double? = null,
            private val nonCash: Double? = null
        )
    }
}
