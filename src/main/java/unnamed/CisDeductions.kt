package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Defaults to the schema's "CISDeductions" struct; CellDataSink calls go straight to dataStruct.
 */
class CisDeductions(val dataStruct: DataStruct = SchemaDefinitions.requireStruct("CISDeductions")) :
    CellDataSink by dataStruct {

    // Top-level accessors
    val totalDeductionAmount: Double? get() = getDouble("totalDeductionAmount")
    val totalCostOfMaterials: Double? get() = getDouble("totalCostOfMaterials")
    val totalGrossAmountPaid: Double? get() = getDouble("totalGrossAmountPaid")

    // cisDeductions list accessor (repeating group)
    val cisDeductions: List<CisDeductionEntry>
        get() = dataStruct.getListDataStruct("cisDeductions").map { CisDeductionEntry(it) }

    /**
     * Builds the whole entry list just to test whether it is empty.
     */
    fun hasCisDeductions(): Boolean = cisDeductions.isNotEmpty()

    /**
     * Validates the entire CIS deductions submission data, returning an error message or null.
     * Checks:
     * - Base (struct-level) validation using DataStruct's built-in validityCheck.
     * - Per-entry validation: contractor name must not be blank.
     * - Per-entry validation: each entry must have at least one period.
     */
    fun findValidationError(): String? {
        // With no data there is nothing to check, so an empty submission is valid and
        // validityCheck never runs.
        if (!dataStruct.hasData) return null

        // Base validation
        dataStruct.validityCheck()?.let { return it }

        // Entry-level validation
        for ((index, entry) in cisDeductions.withIndex()) {
            val contractorName = entry.contractorName
            // A missing contractor name passes; only a present name that is empty or all
            // whitespace, such as "  ", fails.
            if (contractorName != null && contractorName.isBlank()) {
                // index is zero-based, so the first entry is reported as "entry 1".
                return "CIS deductions entry ${index + 1}: contractor name must not be empty or contain only whitespace"
            }
            // This runs after the name check, so an entry failing both reports only the name
            // error.
            if (entry.periods.isEmpty()) {
                return "CIS deductions entry ${index + 1}: at least one period of deductions is required"
            }
        }

        // Null means every check passed; only the first error found is ever returned.
        return null
    }

    fun getDouble(key: String): Double? = dataStruct.getDoubleOrNull(key)

    /**
     * Represents a single CIS deduction entry (contractor) with its periods of deductions.
     */
    class CisDeductionEntry(val dataStruct: DataStruct) : CellDataSink by dataStruct {

        // Deduction period fields
        val fromDate: String get() = getString("fromDate")  // Start of the entire deduction period range
        val toDate: String get() = getString("toDate")      // End of the entire deduction period range

        // Contractor fields
        val contractorName: String? get() = getStringOrNull("contractorName")
        val employerRef: String get() = getString("employerRef")

        // Period data (repeating group within each contractor)
        val periods: List<CisPeriod>
            get() = dataStruct.getListDataStruct("periodData").map { CisPeriod(it) }

        /** Formatted date range for display. */
        val dateRange: String
            get() = DateFormatter.formatPeriod(fromDate, toDate)

        /** Submission ID from the first period that has one. */
        val firstSubmissionId: String?
            get() = periods.firstNotNullOfOrNull { it.submissionId }

        fun getStringOrNull(key: String): String? = dataStruct.getStringOrNull(key)

        fun getString(key: String): String = dataStruct.getStringValue(key)
    }

    /**
     * Represents a single period of deductions within a CIS deductions entry.
     * Each period has a specific deduction period range (deductionFromDate to deductionToDate),
     * a submission date, a submission ID and a source.
     */
    class CisPeriod(val dataStruct: DataStruct) : CellDataSink by dataStruct {

        val deductionFromDate: String get() = getString("deductionFromDate") // Start date of individual deduction
        val deductionToDate: String get() = getString("deductionToDate")    // End date of individual deduction
        val submissionDate: String? get() = getStringOrNull("submissionDate")
        val submissionId: String? get() = getStringOrNull("submissionId")
        val source: String? get() = getStringOrNull("source")

        /** Formatted date range for display. */
        val dateRange: String
            get() = DateFormatter.formatPeriod(deductionFromDate, deductionToDate)

        fun getStringOrNull(key: String): String? = dataStruct.getStringOrNull(key)

        fun getString(key: String): String = dataStruct.getStringValue(key)
    }
}
