/*
 * Wraps a foreign-income data struct, giving typed access to an optional earnings block and a list
 * of unremittable incomes, and forwarding writes to that struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/** Data wrapper for foreign income data held in [dataStruct]. */
class ForeignIncome(
  val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignIncome")
): CellDataSink {

  val foreignEarnings get() = dataStruct.getDataStructOrNull("foreignEarnings")?.let(::ForeignEarnings)
  val unremittableIncomes get() = dataStruct.getListDataStruct("unremittableForeignIncome").map(::UnremittableForeignIncome)

  /**
   * True when the earnings block exists and holds data, or at least one unremittable entry exists;
   * a missing earnings block counts as no income.
   */
  fun hasIncome() = foreignEarnings?.hasData() == true || unremittableIncomes.isNotEmpty()

  val validationError: String? get() = dataStruct.validityCheck()

  override fun hasData() = dataStruct.hasData()
  fun getDataEntries() = dataStruct.dataEntries
  override fun tryAddDataValue(key: String, value: DataCell) = dataStruct.tryAddDataValue(key, value)

  class ForeignEarnings(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignEarnings")
  ): CellDataSink by dataStruct

  class UnremittableForeignIncome(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("UnremittableForeignIncome")
  ): CellDataSink by dataStruct
}
