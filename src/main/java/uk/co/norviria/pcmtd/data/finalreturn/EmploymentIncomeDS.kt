/*
 * Typed read-only views over schema-defined DataStruct records for an employment-income section.
 * Every class delegates CellDataSink to the DataStruct it wraps, so writes through the view land
 * in that struct, while getters look fields up by key on each access. Nested record fields come
 * back only when the stored value is a StructValue with a non-null value, otherwise null. List
 * fields are mapped to new wrapper objects on each read. Amendment can also test itself against an
 * Employment and turn its fields into a create payload.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.source.DataStruct
import unnamed.CellDataSink
import unnamed.DataStructSerializer
import unnamed.SchemaDefinitions
import unnamed.StructValue
import unnamed.ValueMatcher

/**
 * With no argument, the wrapped struct is obtained from the schema named EmploymentIncome.
 */
class EmploymentIncomeDS(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("EmploymentIncome")) : CellDataSink by dataStruct {

    val amendments: List<Amendment>
        get() = dataStruct.getListDataStruct("amendments").map { Amendment(it) }

    /**
     * Null when the field is missing, holds a value that is not a StructValue, or that value is
     * null.
     */
    val nonPayeEmploymentIncome: NonPayeEmploymentIncome?
        get() = (dataStruct.getDataValue("nonPayeEmploymentIncome") as? StructValue)?.value?.let { NonPayeEmploymentIncome(it) }

    val otherEmploymentIncome: OtherEmploymentIncome?
        get() = (dataStruct.getDataValue("otherEmploymentIncome") as? StructValue)?.value?.let { OtherEmploymentIncome(it) }

    /**
     * Defined purely by hasData on the wrapped struct.
     */
    val isEmpty: Boolean get() = !dataStruct.hasData()

    class Amendment(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("EmploymentAmendment")) : CellDataSink by dataStruct {

        val employerRef: String? get() = dataStruct.getStringOrNull("employerRef")
        val employerName: String? get() = dataStruct.getStringOrNull("employerName")
        val startDate: String? get() = dataStruct.getStringOrNull("startDate")

        val cessationDate: String? get() = dataStruct.getStringOrNull("cessationDate")

        val payrollId: String? get() = dataStruct.getStringOrNull("payrollId")

        val occupationalPension: Boolean? get() = dataStruct.getBooleanOrNull("occupationalPension")
        val ignore: Boolean? get() = dataStruct.getBooleanOrNull("ignore")

        val employment: EmploymentFinancialDetails?
            get() = (dataStruct.getDataValue("employment") as? StructValue)?.value?.let { EmploymentFinancialDetails(it) }

        // The stored key is StudentLoanBenefitsInKind, the same name StudentLoanBenefits uses for
        // its default schema.
        val studentLoanBenefits: StudentLoanBenefits?
            get() = (dataStruct.getDataValue("StudentLoanBenefitsInKind") as? StructValue)
                    ?.value
                    ?.let { StudentLoanBenefits(it) }

        val directorshipAndDividendInformation: DirectorshipDS?
            get() = (dataStruct.getDataValue("directorshipAndDividendInformation") as? StructValue)
                    ?.value
                    ?.let { DirectorshipDS(it) }

        // Employer reference and name match when equivalent, or when both are missing/blank; start date must be equal
        fun matches(employment: Employment): Boolean {
            // The blank fallback runs only when employerRef is null. A blank but non-null ref
            // still goes through namesEquivalent, against the employment's ref or an empty string
            // if that is null.
            val refMatch = employerRef?.let { ValueMatcher.namesEquivalent(it, employment.employerRef ?: "") }
                ?: (employerRef.isNullOrBlank() && employment.employerRef.isNullOrBlank())

            // Same shape as the ref check, except the employment's name is a non-null String, so
            // it is passed as is.
            val nameMatch = employerName?.let { ValueMatcher.namesEquivalent(it, employment.employerName) }
                ?: (employerName.isNullOrBlank() && employment.employerName.isBlank())

            // Start dates are compared as plain strings with no normalisation, so differently
            // formatted equal dates fail to match.
            return refMatch && nameMatch && startDate == employment.startDate
        }

        // A missing name or start date becomes an empty string and a missing pension flag becomes
        // false. Ref, cessation date and payroll id are passed through as null.
        fun createPayload() = EmploymentsDataModel.CreateEmploymentPayload(
            employerRef,
            employerName ?: "",
            startDate ?: "",
            cessationDate,
            payrollId,
            occupationalPension ?: false
        )


        // Serializable via DataStructSerializer for its single struct property, so the wrapper can
        // be serialized on its own.
        @Serializable
        class DirectorshipDS(@Serializable(with = DataStructSerializer::class) val dataStruct: DataStruct = SchemaDefinitions.requireStruct("directorshipAndDividendInformation")) : CellDataSink by dataStruct {

            val companyDirector: Boolean? get() = dataStruct.getBooleanOrNull("companyDirector")
            val closeCompany: Boolean ? get() = dataStruct.getBooleanOrNull("closeCompany")
            // The three string fields below and submittedOn read through getStringValue, unlike
            // the getStringOrNull calls elsewhere.
            val directorshipCeaseDate: String ? get() = dataStruct.getStringValue("directorshipCeaseDate")
            val companyName: String ? get() = dataStruct.getStringValue("companyName")
            val companyNumber: String ? get() = dataStruct.getStringValue("companyNumber")
            val shareholding: Double ? get() = dataStruct.getDoubleOrNull("shareholding")
            val dividendReceived: Double ? get() = dataStruct.getDoubleOrNull("dividendReceived")
            val submittedOn: String? get() = dataStruct.getStringValue("submittedOn")

        }

        // Has no default schema, so a struct must always be supplied. Its fields are reachable
        // only through CellDataSink.
        class EmploymentFinancialDetails(val dataStruct: DataStruct) : CellDataSink by dataStruct

        class StudentLoanBenefits(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("StudentLoanBenefitsInKind")) : CellDataSink by dataStruct {

            val submittedOn: String? get() = dataStruct.getStringOrNull("submittedOn")

            val payrolledBenefits: Double? get() = dataStruct.getDoubleOrNull("payrolledBenefits")
        }
    }

    class NonPayeEmploymentIncome(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("nonPayeEmploymentIncome")) : CellDataSink by dataStruct {

        val tips: Double? get() = dataStruct.getDoubleOrNull("tips")

    }

    class OtherEmploymentIncome(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("otherEmploymentIncome")) : CellDataSink by dataStruct {

        /**
         * The list is stored under the singular key shareOption.
         */
        val shareOptions: List<ShareOption>
            get() = dataStruct.getListDataStruct("shareOption").map { ShareOption(it) }

        val sharesAwardedOrReceived: List<SharesAwarded>
            get() = dataStruct.getListDataStruct("sharesAwardedOrReceived").map { SharesAwarded(it) }

        val lumpSums: List<LumpSum>
            get() = dataStruct.getListDataStruct("lumpSums").map { LumpSum(it) }

        /**
         * These three wrappers expose no typed getters, so their fields are reached only through
         * the delegated CellDataSink. LumpSum does not keep the struct as a property.
         */
        class ShareOption(private val dataStruct: DataStruct) : CellDataSink by dataStruct
        class SharesAwarded(private val dataStruct: DataStruct) : CellDataSink by dataStruct
        class LumpSum(dataStruct: DataStruct) : CellDataSink by dataStruct
    }
}
