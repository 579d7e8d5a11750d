/*
 * Presents the "UKPBSAdjustableSummary" schema struct as a SubmissionSection whose entry is its
 * adjustments sub-struct. Title, subtitle and typeName come from the metadata's status, requested
 * time and adjusted time, and each is empty when the metadata or the field is missing. Each nested
 * property reads its key again on every access, wraps a StructValue in a new typed view, and
 * returns null for missing or non-struct values. The two calculation views only expose their
 * entries, and writes to the top level go through tryAddDataValue.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class UkpbsAdjustableSummary(
    private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("UKPBSAdjustableSummary"),
) : SubmissionSection<UkPbsAdjustments> {

    override val title: String
        get() = metadata?.summaryStatus.orEmpty()

    override val subtitle: String
        get() = metadata?.requestedDateTime.orEmpty()

    /**
     * Filled from the metadata's adjustedDateTime, so it holds that timestamp text and is empty
     * when metadata is absent.
     */
    override val typeName: String
        get() = metadata?.adjustedDateTime.orEmpty()

    val metadata: SummaryMetadata?
        get() = (dataStruct.getDataValue("metadata") as? StructValue)?.struct?.let(::SummaryMetadata)


    val adjustableSummaryCalculation: AdjustableSummaryCalculation?
        get() = (dataStruct.getDataValue("adjustableSummaryCalculation") as? StructValue)?.struct?.let(::AdjustableSummaryCalculation)

    val adjustments: UkPbsAdjustments?
        get() = (dataStruct.getDataValue("adjustments") as? StructValue)?.struct?.let(::UkPbsAdjustments)


    val adjustedSummaryCalculation: AdjustedSummaryCalculation?
        get() = (dataStruct.getDataValue("adjustedSummaryCalculation") as? StructValue)?.struct?.let(::AdjustedSummaryCalculation)

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
        dataStruct.tryAddDataValue(propertyName, cell)

    /**
     * Same value as adjustments, read again from the struct on each access.
     */
    override val entry: UkPbsAdjustments? get() = adjustments

    class SummaryMetadata(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("UKPBSAdjustableSummary.metadata"),
    ) : CellDataSink {

        /**
         * Uses the cell's toString(), so the text depends on the DataCell's string form; a missing
         * key gives an empty string.
         */
        val requestedDateTime: String
            get() = dataStruct.getDataValue("requestedDateTime")?.toString().orEmpty()


        val adjustedDateTime: String
            get() = dataStruct.getDataValue("adjustedDateTime")?.toString().orEmpty()


        val summaryStatus: String
            get() = dataStruct.getDataValue("summaryStatus")?.toString().orEmpty()

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }

    class AdjustableSummaryCalculation(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("UKPBSAdjustableSummary.adjustableSummaryCalculation"),
    ) : CellDataSink {

        /**
         * The entries are returned as the struct exposes them, with no filtering or ordering
         * applied here.
         */
        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }

    class AdjustedSummaryCalculation(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("UKPBSAdjustableSummary.adjustedSummaryCalculation"),
    ) : CellDataSink {

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }
}
