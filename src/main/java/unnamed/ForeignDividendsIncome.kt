/*
 * Wraps a dividend-income data struct, exposing typed views of its foreign-dividend and
 * dividends-received-abroad lists and forwarding writes to that struct. Validation first runs the
 * struct's own check, then resolves each foreign dividend's country code to a name and reports the
 * first code that has no name.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/** Foreign dividend income data held in [dataStruct]. */
class ForeignDividendsIncome(
  val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignDividendsIncome")
) : CellDataSink {

  val submittedOn: String get() = getStringValue("submittedOn")

  /**
   * Each read builds new wrapper objects over the struct's current list entries.
   */
  val foreignDividends get() = dataStruct.getListDataStruct("ForeignDividend").map(::ForeignDividend)
  val dividendsAbroad get() = dataStruct.getListDataStruct("DividendIncomeReceivedWhilstAbroad").map(::DividendsAbroad)

  val isEmpty get() = !dataStruct.hasData()

  /**
   * A struct-level error wins; the country check runs only when that check returns null, and it
   * gives null when every code resolves to a non-empty name.
   */
  val validationError: String? get() = dataStruct.validityCheck() ?:
    foreignDividends.map { it.countryCode }.let { codes ->
      codes.firstNotNullOfOrNull { countryCode ->
        val name = AgentPaths.getCountryName(countryCode)
        if (name.isEmpty()) """Source data has an unrecognised country code `$countryCode`""" else null
      }
    }

  override fun hasData() = dataStruct.hasData()
  fun getStringValue(key: String): String = dataStruct.getStringValue(key)
  fun getDataEntries() = dataStruct.dataEntries
  override fun tryAddDataValue(key: String, value: DataCell) = dataStruct.tryAddDataValue(key, value)

  class ForeignDividend(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignDividend")
  ): CellDataSink by dataStruct {

    val countryCode: String get() = getStringValue("countryCode")

    fun getStringValue(key: String): String = dataStruct.getStringValue(key)
  }

  class DividendsAbroad(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("DividendIncomeReceivedWhilstAbroad")
  ): CellDataSink by dataStruct
}
