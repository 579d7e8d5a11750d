/*
 * Models a nested financial-details record for kotlinx.serialization and holds no logic. The outer
 * type optionally holds an Employment, whose list of EmploymentInfo entries each carry a PAYE
 * employer name, pay figures and an AtypicalPattern. Decoding fills the tree from one document,
 * and every node is an immutable data class, so equality compares field by field. Constructor
 * properties are serialized whether private or public.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class HmrcHeldFinancialDetails(
    private val employment: Employment?
) {
    @Serializable
    data class FinancialEmployment(
        private val pay: Pay?
    ) {
        @Serializable
        data class Pay(
            private val income: Income?,
            val customerEstimatedPay: CustomerEstimatedPay
        ) {
            /**
             * Being sealed, Income is encoded polymorphically: the format adds a class
             * discriminator naming the subclass, and decoding uses it to pick IncomeAmount or
             * GrossPayFromP45.
             */
            @Serializable
            sealed class Income

            @Serializable
            data class IncomeAmount(
                val amount: Double?,
                val totalTaxDeducted: Double?
            ) : Income()

            @Serializable
            data class GrossPayFromP45(
                val amount: Double?
            ) : Income()
        }

        /**
         * Every amount defaults to null, so an input holding only car, for example, decodes with
         * all other fields null instead of failing.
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
        )

        @Serializable
        data class CustomerEstimatedPay(
            val amount: Double? = null
        )
    }

    @Serializable
    data class EmploymentBenefit(
        val id: String,
        val employerName: String,
        private val employer: Employment,
        private val payToDate: Double?
    )

    @Serializable
    data class Employment(
        private val employmentInfo: List<EmploymentInfo>,
    )

    @Serializable
    data class EmploymentInfo(
        val employmentId: String,
        private val employerInfo: EmployerInfo,
        private val payStartDate: String,
        val payFrequency: PayFrequency?,
        val atypicalPattern: AtypicalPattern,
        val currentPayToDate: Double?,
        val payInAdvance: Boolean?
    )

    @Serializable
    data class EmployerInfo(
        private val paye: Paye
    )

    @Serializable
    data class Paye(
        val employerName: String,
    )

    @Serializable
    data class AtypicalPattern(
        val w1m1Pattern: W1M1Pattern,
        val week1Month1: Week1Month1,
        private val ignoredPayments: List<@Contextual Any>?
    )

    /**
     * Being an object, it carries no data and encodes as an empty structure.
     */
    @Serializable
    object W1M1Pattern

    /**
     * None of the three fields has a default, so each is required when decoding.
     */
    @Serializable
    data class Week1Month1(
        private val p45pay: Double?,
        private val employmentReference: String,
        private val year: String
    )
}
