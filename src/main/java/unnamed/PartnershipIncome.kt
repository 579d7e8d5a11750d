/*
 * Wraps a schema-backed structure that holds a list of partnership entries. Each read of
 * partnerships builds fresh PartnershipData views over the nested entries. Writes pass straight
 * through to the structure, and validation checks each entry for errors and repeated UTRs.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class PartnershipIncome(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("PartnershipIncome")
) : CellDataSink {

    val partnerships: List<PartnershipData>
        get() = dataStruct.getListDataStruct("partnerships").map { ds -> PartnershipData(ds) }

    fun hasEntries(): Boolean = partnerships.any { it.hasData() }

    /**
     * Returns the first problem found. The structure's own check runs first, then each entry in
     * order, numbered from 1. For example, a second entry that repeats the first entry's UTR gives
     * "Partnerships entry 2: partnership UTR … is not unique".
     */
    fun validationError(): String? {
        dataStruct.validityCheck()?.let { return it }
        val seenUtrs = mutableSetOf<String>()
        partnerships.forEachIndexed { index, partnership ->
            partnership.validate()?.let { return "Partnerships entry ${index + 1}: $it" }
            if (!seenUtrs.add(partnership.partnershipUtr)) {
                return "Partnerships entry ${index + 1}: partnership UTR ${partnership.partnershipUtr} is not unique"
            }
        }
        return null
    }

    override fun hasData(): Boolean = dataStruct.hasData()

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

    override fun tryAddDataValue(
        didName: String,
        data: DataCell
    ): PageResult = dataStruct.tryAddDataValue(didName, data)
}
