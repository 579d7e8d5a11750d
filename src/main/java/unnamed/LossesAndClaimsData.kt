/*
 * Wraps a DataStruct that holds a losses-and-claims return, passes the CellDataSink calls to it,
 * and adds typed reads for the submission date, the nested claims and losses structs, validity and
 * equality. The nested ClaimsData and LossesData wrap their inner structs the same way and expose
 * their raw entries.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class LossesAndClaimsData (
    val dataStruct: DataStruct
) : CellDataSink by dataStruct {
    /**
     * Starts from the struct the schema defines under "LossesAndClaims".
     */
    constructor(): this(SchemaDefinitions.requireStruct("LossesAndClaims"))

    override fun tryAddDataValue(path: String, value: DataCell): PageResult =
        dataStruct.tryAddDataValue(path, value)

    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    fun getString(path: String): String? =
        dataStruct.getStringOrNull(path)

    val submittedOn: String?
        get() = getString("submittedOn")

    /**
     * A null or blank date reads as "undeclared"; any other value goes through DateFormatter.
     */
    val formatSubmittedOn: String
        get() = submittedOn?.takeIf { it.isNotBlank() }?.let { DateFormatter.formatDate(it) } ?: "undeclared"

    /**
     * Null when the claims entry is missing or is not a StructValue.
     */
    val claims: ClaimsData?
        get() = (dataStruct.getDataValue("claims") as? StructValue)?.struct?.let { ClaimsData(it) }

    val losses: LossesData?
        get() = (dataStruct.getDataValue("losses") as? StructValue)?.struct?.let { LossesData(it) }

    /**
     * Null means the struct passed its own check; otherwise fetchLossesAndClaims throws this
     * message.
     */
    val validityError: String?
        get() = dataStruct.validityCheck()

    // The submission date is ignored when comparing the two data sets
    fun matchesSubmission(other: LossesAndClaimsData): Boolean =
        dataStruct.isDataMatch(other.dataStruct, listOf("submittedOn"))

    class ClaimsData (
        private val dataStruct: DataStruct
    ) : CellDataSink by dataStruct {
        override fun tryAddDataValue(path: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(path, value)

        override fun hasData(): Boolean =
            dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> =
            dataStruct.dataEntries
    }

    class LossesData (
        private val dataStruct: DataStruct
    ) : CellDataSink by dataStruct {
        override fun tryAddDataValue(path: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(path, value)

        override fun hasData(): Boolean =
            dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> =
            dataStruct.dataEntries
    }
}
