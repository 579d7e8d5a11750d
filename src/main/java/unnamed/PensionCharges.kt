/*
 * Wraps a schema-backed structure and exposes four optional sub-sections, each a thin sink
 * forwarding hasData and writes to its own nested structure. Each accessor builds a new wrapper on
 * every read and returns null when the nested structure is absent. hasAnyData looks only at those
 * four sections, whereas hasData defers to the whole top-level structure.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class PensionCharges(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("PensionCharges")
): CellDataSink
{
    val pensionSchemeOverseasTransfers: PensionSchemeOverseasTransfers?
        get() = dataStruct.getDataStructOrNull("pensionSchemeOverseasTransfers")?.let { PensionSchemeOverseasTransfers(it) }

    // The nested structure is private, so outside code can only test a section for data or add
    // values to it.
    class PensionSchemeOverseasTransfers(private val dataStruct: DataStruct):
        CellDataSink
    {
        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(
            pathName: String,
            data: DataCell
        ): PageResult = dataStruct.tryAddDataValue(pathName, data)

    }

    class PensionSchemeUnauthorisedPayments(private val dataStruct: DataStruct):
        CellDataSink
    {
        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(
            pathName: String,
            data: DataCell
        ): PageResult = dataStruct.tryAddDataValue(pathName, data)

    }

    val pensionSchemeUnauthorisedPayments: PensionSchemeUnauthorisedPayments?
        get() = dataStruct.getDataStructOrNull("pensionSchemeUnauthorisedPayments")?.let { PensionSchemeUnauthorisedPayments(it) }

    class PensionContributions(private val dataStruct: DataStruct):
        CellDataSink
    {
        override fun hasData(): Boolean = dataStruct.hasData()
        override fun tryAddDataValue(
            pathName: String,
            data: DataCell
        ): PageResult = dataStruct.tryAddDataValue(pathName, data)

    }

    val pensionContributions: PensionContributions?
        get() = dataStruct.getDataStructOrNull("pensionContributions")?.let { PensionContributions(it) }

    class OverseasPensionContributions(private val dataStruct: DataStruct):
        CellDataSink
    {
        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(
            pathName: String,
            data: DataCell
        ): PageResult = dataStruct.tryAddDataValue(pathName, data)

    }

    val overseasPensionContributions: OverseasPensionContributions?
        get() = dataStruct.getDataStructOrNull("overseasPensionContributions")?.let { OverseasPensionContributions(it) }

    // Stops at the first section that has data. An absent section counts as empty, because null ==
    // true is false.
    fun hasAnyData(): Boolean {
        return (pensionSchemeOverseasTransfers?.hasData() == true)
                || (pensionSchemeUnauthorisedPayments?.hasData() == true)
                || (pensionContributions?.hasData() == true)
                || (overseasPensionContributions?.hasData() == true)
    }

    // Delegates only to the structure's own check, with no per-entry rules like those in
    // PartnershipIncome.
    fun validationError(): String? = dataStruct.validityCheck()

    override fun hasData(): Boolean = dataStruct.hasData()

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

    // Named didName here and pathName in the nested sinks, but each forwards the name unchanged to
    // its own structure's tryAddDataValue.
    override fun tryAddDataValue(
        didName: String,
        data: DataCell
    ): PageResult = dataStruct.tryAddDataValue(didName, data)



}
