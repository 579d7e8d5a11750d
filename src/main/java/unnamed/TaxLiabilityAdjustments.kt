/*
 * Presents the "TaxLiabilityAdjustments" schema struct as a typed view that reads the submission
 * date and a nested carry-back losses struct, and passes validation, comparison and writes to the
 * struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class TaxLiabilityAdjustments(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("TaxLiabilityAdjustments"),
) : CellDataSink {

    val submittedOn: String?
        get() = getString(TaxLiabilityAdjustments::submittedOn.name)

    val submittedOnDisplay: String
        get() {
            val submitted = submittedOn
            // Null, empty or whitespace-only dates show as "undeclared"; any other string goes
            // through DateFormatter.formatDate.
            return if (submitted.isNullOrBlank()) "undeclared" else DateFormatter.formatDate(submitted)
        }

    val carryBackLossesDecrease: TlaCarryBackDecrease?
        get() = (dataStruct.getDataValue("carryBackLossesDecrease") as? StructValue)?.struct?.let(::TlaCarryBackDecrease)

    /**
     * TaxLiabilityResult.fromRepository treats any non-null message from here as a failure.
     */
    fun validityError(): String? = dataStruct.validityCheck()

    /**
     * Two instances that differ only in submittedOn count as a match.
     */
    fun matchesExcludingSubmittedOn(that: TaxLiabilityAdjustments): Boolean =
        dataStruct.isDataMatch(that.dataStruct, listOf(TaxLiabilityAdjustments::submittedOn.name))

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
        dataStruct.tryAddDataValue(propertyName, cell)

    fun getString(propertyName: String): String? = dataStruct.getStringOrNull(propertyName)

    /**
     * Unlike the sibling views, this one has no default struct, so it is always built around an
     * existing struct.
     */
    class TlaCarryBackDecrease(
        private val dataStruct: DataStruct,
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }
}
