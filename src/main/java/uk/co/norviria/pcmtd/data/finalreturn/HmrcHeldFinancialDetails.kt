/*
 * Models employment financial figures held by HMRC as nullable kotlinx-serialization classes and
 * converts them into a schema-defined data structure. Decoding fills a tree made of
 * HmrcHeldFinancialDetails, FinancialEmployment and its Pay, Deductions/StudentLoans and
 * BenefitsInKind parts, with every field defaulting to null when its key is absent.
 * asEmploymentDetailsDataStructure then walks that tree with safe calls and flattens each leaf
 * into one named field of the EmploymentFinancialDetails struct through a DataStructWriter, so a
 * missing branch passes null values to the writer instead of raising an error.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import unnamed.DataStructWriter
import unnamed.SchemaDefinitions

/**
 * Only employment feeds the conversion below; submittedOn and dateIgnored are decoded but never
 * written into the struct.
 */
@Serializable
data class HmrcHeldFinancialDetails(
        @SerialName("submittedOn") val submittedOn: String? = null,
        @SerialName("dateIgnored") val dateIgnored: String? = null,
        val employment: FinancialEmployment? = null,
) {
    /**
     * Left empty; declaring it lets code attach extension members to
     * HmrcHeldFinancialDetails.Companion.
     */
    companion object

    /**
     * Unknown JSON keys inside this class, and inside each nested class marked the same way, are
     * skipped during decoding instead of failing; the outer class has no such annotation, so extra
     * keys at its level depend on the Json instance used.
     */
    @JsonIgnoreUnknownKeys
    @Serializable
    data class FinancialEmployment(
            val pay: Pay? = null,
            val deductions: Deductions? = null,
            val benefitsInKind: BenefitsInKind? = null,
            val offPayrollWorker: Boolean? = null,
    ) {
        /**
         * Both figures are written to struct fields with the same names as these properties.
         */
        @JsonIgnoreUnknownKeys
        @Serializable
        data class Pay(
                val taxablePayToDate: Double? = null,
                val totalTaxToDate: Double? = null,
        )

        @JsonIgnoreUnknownKeys
        @Serializable
        data class Deductions(val studentLoans: StudentLoans? = null) {
            /**
             * Sits two levels down, under deductions, yet both amounts are written as top-level
             * struct fields, so this nesting does not appear in the output.
             */
            @JsonIgnoreUnknownKeys
            @Serializable
            data class StudentLoans(val uglDeductionAmount: Double? = null, val pglDeductionAmount: Double? = null)
        }

        /**
         * Each property here has exactly one writer.double call in
         * asEmploymentDetailsDataStructure; a property added here is not written unless a matching
         * call is added there.
         */
        @JsonIgnoreUnknownKeys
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
                val nonCash: Double? = null,
        )
    }

    // Copies the held employment figures into an "EmploymentFinancialDetails" data structure.
    fun asEmploymentDetailsDataStructure(): Result<EmploymentIncomeDS.Amendment.EmploymentFinancialDetails> = runCatching {
        // Any exception from the struct lookup, from a writer call or from the final constructor
        // is caught by runCatching and returned as a failed Result rather than thrown.
        val ds = SchemaDefinitions.requireStruct("EmploymentFinancialDetails")
        val writer = DataStructWriter(ds)
        // Each chain yields null as soon as employment or an intermediate object is null. For
        // example, with pay = Pay(taxablePayToDate = 30000.0) and deductions null,
        // taxablePayToDate receives 30000.0 while totalTaxToDate, uglDeductionAmount and
        // pglDeductionAmount receive null.
        writer.boolean("offPayrollWorker", employment?.offPayrollWorker)
        writer.double("taxablePayToDate", employment?.pay?.taxablePayToDate)
        writer.double("totalTaxToDate", employment?.pay?.totalTaxToDate)
        // Struct keys are string literals that must match the schema's field names; they are not
        // derived from the property names, so renaming a Kotlin property leaves the key unchanged.
        writer.double("uglDeductionAmount", employment?.deductions?.studentLoans?.uglDeductionAmount)
        writer.double("pglDeductionAmount", employment?.deductions?.studentLoans?.pglDeductionAmount)
        // From here on every value comes from benefitsInKind; if it is null, each following call
        // passes null.
        writer.double("accommodation", employment?.benefitsInKind?.accommodation)
        writer.double("assets", employment?.benefitsInKind?.assets)
        writer.double("assetTransfer", employment?.benefitsInKind?.assetTransfer)
        writer.double("beneficialLoan", employment?.benefitsInKind?.beneficialLoan)
        writer.double("car", employment?.benefitsInKind?.car)
        writer.double("carFuel", employment?.benefitsInKind?.carFuel)
        writer.double("educationalServices", employment?.benefitsInKind?.educationalServices)
        writer.double("entertaining", employment?.benefitsInKind?.entertaining)
        writer.double("expenses", employment?.benefitsInKind?.expenses)
        writer.double("medicalInsurance", employment?.benefitsInKind?.medicalInsurance)
        writer.double("telephone", employment?.benefitsInKind?.telephone)
        writer.double("service", employment?.benefitsInKind?.service)
        writer.double("taxableExpenses", employment?.benefitsInKind?.taxableExpenses)
        writer.double("van", employment?.benefitsInKind?.van)
        writer.double("vanFuel", employment?.benefitsInKind?.vanFuel)
        writer.double("mileage", employment?.benefitsInKind?.mileage)
        writer.double(
                "nonQualifyingRelocationExpenses",
                employment?.benefitsInKind?.nonQualifyingRelocationExpenses,
        )
        writer.double("nurseryPlaces", employment?.benefitsInKind?.nurseryPlaces)
        writer.double("otherItems", employment?.benefitsInKind?.otherItems)
        writer.double(
                "paymentsOnEmployeesBehalf",
                employment?.benefitsInKind?.paymentsOnEmployeesBehalf,
        )
        writer.double(
                "personalIncidentalExpenses",
                employment?.benefitsInKind?.personalIncidentalExpenses,
        )
        writer.double(
                "qualifyingRelocationExpenses",
                employment?.benefitsInKind?.qualifyingRelocationExpenses,
        )
        writer.double(
                "employerProvidedProfessionalSubscriptions",
                employment?.benefitsInKind?.employerProvidedProfessionalSubscriptions,
        )
        writer.double(
                "employerProvidedServices",
                employment?.benefitsInKind?.employerProvidedServices,
        )
        writer.double(
                "incomeTaxPaidByDirector",
                employment?.benefitsInKind?.incomeTaxPaidByDirector,
        )
        writer.double("travelAndSubsistence", employment?.benefitsInKind?.travelAndSubsistence)
        writer.double("vouchersAndCreditCards", employment?.benefitsInKind?.vouchersAndCreditCards)
        writer.double("nonCash", employment?.benefitsInKind?.nonCash)
        // Built from ds after every write, and returned as the success value of the Result.
        EmploymentIncomeDS.Amendment.EmploymentFinancialDetails(ds)
    }
}
