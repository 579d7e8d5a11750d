/*
 * Models an FPBS adjustable summary as a submission section whose typed entry is its Adjustments
 * sub-struct. The outer struct holds four nested structs: metadata, the adjustable and adjusted
 * calculations, and adjustments. Each is rewrapped on every read and is null when not stored as a
 * StructValue. Display text comes from metadata, while hasData and writes go to the outer struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class FpbsAdjustableSummary(val dataStruct: DataStruct
= SchemaDefinitions.requireStruct("FPBSAdjustableSummary")): SubmissionSection<Adjustments> {

    /**
     * These section properties are read-only in effect: setters discard the value, and getters map
     * title to summaryStatus, subtitle to requestedDateTime and typeName to adjustedDateTime,
     * giving an empty string when metadata is missing.
     */
    override var title: String
        get(){ return metadata?.summaryStatus ?: ""}
        set(_){}

    override var subtitle: String
        get(){ return metadata?.requestedDateTime ?: "" }
        set(_){}

    override var typeName: String
        get(){ return metadata?.adjustedDateTime ?: "" }
        set(_){}

    /**
     * Absent fields render as empty strings, so an empty title cannot tell missing metadata from a
     * missing summaryStatus.
     */
    class Metadata(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("FPBSAdjustableSummary.metadata")
    ): CellDataSink {
        val requestedDateTime: String
            get() = dataStruct.getDataValue("requestedDateTime")?.toString() ?: ""

        val adjustedDateTime: String
            get() = dataStruct.getDataValue("adjustedDateTime")?.toString() ?: ""

        val summaryStatus: String
            get() = dataStruct.getDataValue("summaryStatus")?.toString() ?: ""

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

    /**
     * Offers only raw dataEntries for reading, and no typed fields.
     */
    class AdjustableSummaryCalculation(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("FPBSAdjustableSummary.adjustableSummaryCalculation"),
        ): CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()
        val dataEntries get() = dataStruct.dataEntries
        override fun tryAddDataValue(
            name: String,
            dc: DataCell
        ): PageResult {
            return dataStruct.tryAddDataValue(name, dc)
        }
    }

    val metadata get() = (dataStruct.getDataValue("metadata") as? StructValue)?.getStruct()?.let { Metadata(it) }
    val adjustableSummaryCalculation get() = (dataStruct.getDataValue("adjustableSummaryCalculation") as? StructValue)?.getStruct()?.let { AdjustableSummaryCalculation(it) }
    /**
     * Also backs entry below, so a missing adjustments struct leaves the section with a null
     * entry.
     */
    val adjustments get() = (dataStruct.getDataValue("adjustments") as? StructValue)?.getStruct()?.let{ Adjustments(it) }
    val adjustedSummaryCalculation get() = (dataStruct.getDataValue("adjustedSummaryCalculation") as? StructValue)?.getStruct()?.let { AdjustedSummaryCalculation(it)
      }

    /**
     * Mirrors AdjustableSummaryCalculation, but over the adjustedSummaryCalculation struct.
     */
    class AdjustedSummaryCalculation(
        val dataStruct: DataStruct =
            SchemaDefinitions.requireStruct("FPBSAdjustableSummary.adjustedSummaryCalculation")
    ): CellDataSink {
        override fun hasData(): Boolean = dataStruct.hasData()
        val dataEntries get() = dataStruct.dataEntries
        override fun tryAddDataValue(
            name: String,
            dc: DataCell
        ): PageResult {
            return dataStruct.tryAddDataValue(name, dc)

        }
    }

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun tryAddDataValue(
        name: String,
        dc: DataCell
    ): PageResult = dataStruct.tryAddDataValue(name, dc)

    /**
     * Returns a new Adjustments wrapper on each read, so state lives only in the shared struct.
     */
    override val entry: Adjustments? get() = adjustments

}
