/*
 * Wraps a schema struct for other deductions, by default the "OtherDeductions" definition, and
 * passes reads, validity checks and data writes straight to it. Nested seafarer entries are
 * exposed as Seafarer wrappers over the struct's list.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class OtherDeductions(
    val dataStruct: DataStruct = SchemaDefinitions
          .requireStruct("OtherDeductions")
) : CellDataSink {

  val submittedOn: String?
    get() = getString("submittedOn")

  /**
   * Rebuilt on every access by wrapping each nested struct in the "seafarers" list, so nothing is
   * cached between reads.
   */
  val seafarers: List<Seafarer>
    get() {
      return dataStruct.getListDataStruct("seafarers")
          .map {
            Seafarer(it)
          }
    }

  fun hasSeafarers(): Boolean {
    return seafarers.isNotEmpty()
  }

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

  /**
   * Passes data checks and writes to the one nested seafarer struct it wraps.
   */
  class Seafarer(private val dataStruct: DataStruct) : CellDataSink {

    override fun hasData(): Boolean {
      return dataStruct.hasData()
    }

    override fun tryAddDataValue(
        name: String, ch: DataValue
    ): PageResult {
      return dataStruct.tryAddDataValue(name, ch)
    }
  }
}
