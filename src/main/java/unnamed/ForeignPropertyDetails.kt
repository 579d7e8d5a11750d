/*
 * Turns the foreignPropertyDetails list in a schema struct into ForeignPropertyDetail values,
 * while hasData and writes pass straight to the struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.source.DataStruct

data class ForeignPropertyDetails(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignPropertyDetails")
) : CellDataSink {

    /**
     * A missing list gives an empty list, but any value that is not an ObjectListCell throws
     * ClassCastException here.
     */
    val detailValues: List<DataCell> get() = (dataStruct.getDataValue("foreignPropertyDetails") as ObjectListCell?)?.value?.toList() ?: listOf()

    /**
     * Non-StructValue entries become ForeignPropertyDetail(); absent fields become empty strings,
     * passed positionally in the constructor's order.
     */
    val foreignPropertyDetails get() = detailValues.map {
        (it as? StructValue)?.getStruct()?.let {
            ForeignPropertyDetail(
                it.getDataValue("propertyid")?.toString() ?: "",
                it.getDataValue("propertyName")?.toString() ?: "",
                it.getDataValue("countryCode")?.toString() ?: "",
                it.getDataValue("endDate")?.toString() ?: "",
                it.getDataValue("endReason")?.toString() ?: "",
            )
        } ?: ForeignPropertyDetail()
    }

    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    override fun tryAddDataValue(
        name: String,
        dc: DataCell
    ): PageResult {
        return dataStruct.tryAddDataValue(name, dc)
    }
}
