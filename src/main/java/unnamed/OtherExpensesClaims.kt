/*
 * Wraps a schema struct for other expenses claims, by default the "OtherExpensesClaims"
 * definition, and passes reads, validity checks and writes to it.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class OtherExpensesClaims(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("OtherExpensesClaims")
) : CellDataSink {

  val submittedOn: String?
    get() = getString("submittedOn")

  /**
   * Recomputed from the struct's own check on every read.
   */
  val validityError: String?
    get() = dataStruct.validityCheck()

  override fun hasData(): Boolean {
    return dataStruct.hasData()
  }

  fun getString(name: String): String? {
    return dataStruct.getStringOrNull(name)
  }

  val dataEntries: Set<Map.Entry<ValueMap, DataValue?>>
    get() = dataStruct.dataEntries

  override fun tryAddDataValue(
      name: String, ch: DataValue
  ): PageResult {
    return dataStruct.tryAddDataValue(name, ch)
  }
}
