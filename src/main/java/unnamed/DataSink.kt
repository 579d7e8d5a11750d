package unnamed

import uk.co.norviria.pcmtd.data.ValueMap

/** A section held in a struct that also answers its own check, its figures and its entries. */
interface DataSink : CellDataSink {
    fun validityCheck(): String?
    fun getDoubleValue(key: String): Double?
    fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>>
}
