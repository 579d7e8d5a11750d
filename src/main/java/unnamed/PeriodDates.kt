/*
 * Thin typed view over the period dates struct that adds a string getter by key.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class PeriodDates(private val data: DataStruct = SchemaDefinitions.requireStruct("periodDates")) :
    CellDataSink by data {
    fun getString(key: String): String = data.getStringValue(key)
}
