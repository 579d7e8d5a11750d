/*
 * Defines serializable containers for benefits-in-kind amounts, nested two levels deep, where
 * HmrcHeldFinancialDetails and FinancialEmployment hold no fields of their own. Only the innermost
 * BenefitsInKind carries data, with each amount held as an optional Double.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

/**
 * Has no properties, so an instance serializes to an empty object, and the nested types are
 * reached by name rather than through fields.
 */
@Serializable
class HmrcHeldFinancialDetails {
    companion object


    /**
     * Like its outer class it holds no properties and only groups BenefitsInKind under its name.
     */
    @Serializable
    class FinancialEmployment {
        companion object

        /**
         * Every amount defaults to null, so a key missing from the input decodes to null instead
         * of failing, and an amount of zero stays distinct from an absent one.
         */
        @Serializable
            data class BenefitsInKind(
            val accommodation: Double? = null,
            val assets: Double? = null,
            val assetTransfer: Double? = null,
            val beneficialLoan: Double? = null,
            val car: Double? = null,
            val carFuel: Double? = null,
            val educationalServices: Double? = null,
            val entertaining: Double? = null,
            val expenses: Double? = null,
            val medicalInsurance: Double? = null,
            val telephone: Double? = null,
            val service: Double? = null,
            val taxableExpenses: Double? = null,
            val van: Double? = null,
            val vanFuel: Double? = null,
            val mileage: Double? = null,
            val nonQualifyingRelocationExpenses: Double? = null,
            val nurseryPlaces: Double? = null,
            val otherItems: Double? = null,
            val paymentsOnEmployeesBehalf: Double? = null,
            val personalIncidentalExpenses: Double? = null,
            val qualifyingRelocationExpenses: Double? = null,
            val employerProvidedProfessionalSubscriptions: Double? = null,
            val employerProvidedServices: Double? = null,
            val incomeTaxPaidByDirector: Double? = null,
            val travelAndSubsistence: Double? = null,
            val vouchersAndCreditCards: Double? = null,
            val nonCash: Double? = null
        ) {
            companion object
        }
    }
}
