package unnamed

import uk.co.norviria.pcmtd.data.ValueMap

/** A section's figures read from the workbook: the cells it takes, and what it holds. */
interface DataSink : CellDataSink {
    fun validityCheck(): String?
    fun getDoubleValue(key: String): Double?
    fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>>
}
