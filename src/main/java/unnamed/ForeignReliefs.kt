/*
 * Wraps a ForeignReliefs schema struct and exposes its relief sections as nested sink wrappers,
 * passing writes and checks to the struct. A single section is returned only when it is present
 * and holds data, while the list section is mapped with no filtering. hasAnyRelief combines the
 * three sections to tell whether any relief is recorded.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class ForeignReliefs(
    val data: DataStruct = SchemaDefinitions.requireStruct("ForeignReliefs"),
) : CellDataSink {

    class ForeignTaxCreditRelief(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
    }

    class ForeignIncomeTaxCreditRelief(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
    }

    /**
     * Null both when the field is absent and when it exists but holds no data, so callers see only
     * populated sections.
     */
    val foreignTaxCreditRelief: ForeignTaxCreditRelief?
        get() {
            val struct = data.getDataStructOrNull("foreignTaxCreditRelief")
            return if (struct != null && struct.hasData()) ForeignTaxCreditRelief(struct) else null
        }

    val foreignIncomeTaxCreditRelief: List<ForeignIncomeTaxCreditRelief>
        get() = data.getListDataStruct("foreignIncomeTaxCreditRelief").map { ForeignIncomeTaxCreditRelief(it) }

    /**
     * Read from the foreignTaxForFtcrNotClaimed field but wrapped in the same
     * ForeignTaxCreditRelief type, so both single sections share one wrapper class.
     */
    val foreignTaxNotClaimed: ForeignTaxCreditRelief?
        get() {
            val struct = data.getDataStructOrNull("foreignTaxForFtcrNotClaimed")
            return if (struct != null && struct.hasData()) ForeignTaxCreditRelief(struct) else null
        }

    /**
     * Unlike hasData, this ignores data outside the three relief fields; any list element counts,
     * even an empty one.
     */
    fun hasAnyRelief(): Boolean =
        foreignTaxCreditRelief != null ||
            foreignIncomeTaxCreditRelief.isNotEmpty() ||
            foreignTaxNotClaimed != null

    fun getValidityError(): String? = data.validityCheck()
    override fun hasData(): Boolean = data.hasData()
    fun getEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries
    override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
}
