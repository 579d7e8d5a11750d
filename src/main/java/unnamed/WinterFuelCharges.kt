/*
 * Wraps the WinterFuelPaymentCharges schema struct. The loader fills it through the exposed
 * struct, then checks hasData and validityCheck; the metadata fields submittedOn and source are
 * also read here.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/** Winter Fuel Payment charges. */
class WinterFuelCharges(
    private val struct: DataStruct =
        SchemaDefinitions.requireStruct("WinterFuelPaymentCharges")
) : CellDataSink {

    /**
     * Returns the live struct itself, so values written through it land in this object.
     */
    fun getStruct(): DataStruct = struct

    /** Submission timestamp stored on the struct. */
    fun getSubmittedOn(): String = struct.getStringValue("submittedOn")

    /** Source label stored on the struct. */
    fun getSource(): String = struct.getStringValue("source")

    fun getValidityError(): String? = struct.validityCheck()
    override fun hasData(): Boolean = struct.hasData()
    fun getStringValue(key: String): String = struct.getStringValue(key)
    fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = struct.dataEntries

    override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)
}
