/*
 * Wraps the non-PPD residential disposals struct and exposes its disposals list as DisposalEntry
 * views over each list element. Validation runs the schema validity check first and then a net
 * gain and loss check on each entry, numbering entries from one in the message.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Represents the Residential Property Disposals (non-PPD) section.
 */
class ResidentialDisposalsSection(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ResidentialPropertyDisposalsNonPPD")
) : CellDataSink {

    val disposals: List<DisposalEntry>
        get() = dataStruct.getListDataStruct("disposals").map { DisposalEntry(it) }

    fun hasDisposals(): Boolean = disposals.isNotEmpty()

    val validationError: String?
        get() {
            // Schema errors take priority over entry checks, and only the first failing entry is
            // reported.
            val err = dataStruct.validityCheck()
            if (err != null) return err
            disposals.forEachIndexed { i, entry ->
                val netErr = validateNetGainAndLoss(entry.netGain, entry.netLoss)
                // Example: if the second entry fails, the message begins with "Disposals entry 2:
                // ".
                if (netErr != null) return "Disposals entry ${i + 1}: $netErr"
            }
            return null
        }

    override fun hasData(): Boolean = dataStruct.hasData()

    val entries: Set<Map.Entry<ValueMap, DataCell?>>
        get() = dataStruct.dataEntries

    override fun tryAddDataValue(path: String, value: DataCell) = dataStruct.tryAddDataValue(path, value)

    /**
     * Views one element of the disposals list, and writes go straight into that element's struct.
     */
    class DisposalEntry(private val dataStruct: DataStruct) : CellDataSink {

        val netGain: Double? get() = getDoubleValue("amountOfNetGain")
        val netLoss: Double? get() = getDoubleValue("amountOfNetLoss")

        override fun hasData(): Boolean = dataStruct.hasData()

        fun getDoubleValue(path: String): Double? {
            return dataStruct.getDoubleOrNull(path)
        }

        override fun tryAddDataValue(path: String, value: DataCell) = dataStruct.tryAddDataValue(path, value)
    }
}
