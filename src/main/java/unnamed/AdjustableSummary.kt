/*
 * Wraps a schema-backed struct as a submission section whose entry is its adjustments, reading the
 * metadata, the two summary calculations and the adjustments as typed wrappers on demand. Every
 * wrapper forwards CellDataSink to the struct it holds, and the section's title, subtitle and type
 * name come from metadata fields.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class AdjustableSummary(
    private val data: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustableSummary")
) : SubmissionSection<SebsAdjustments>, CellDataSink by data {
    override val title: String
        get() = metadata?.summaryStatus ?: ""

    override val subtitle: String
        get() = metadata?.requestedDateTime ?: ""

    override val typeName: String
        get() = metadata?.adjustedDateTime ?: ""

    /**
     * Rebuilt on each read; a value under this key that is not a StructValue yields null instead
     * of failing.
     */
    val metadata: Metadata? get() = (data.getDataValue("metadata") as? StructValue)?.struct?.let { Metadata(it) }

    val adjustableCalculation: AdjustableCalculation?
        get() = (data.getDataValue("adjustableSummaryCalculation") as? StructValue)?.struct?.let { AdjustableCalculation(it) }

    override val entry: SebsAdjustments?
        get() = (data.getDataValue("adjustments") as? StructValue)?.struct?.let { SebsAdjustments(it) }

    val adjustedCalculation: AdjustedCalculation?
        get() = (data.getDataValue("adjustedSummaryCalculation") as? StructValue)?.struct?.let { AdjustedCalculation(it) }

    class Metadata(
        private val data: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustableSummary.metadata")
    ) : CellDataSink by data {
        /**
         * Values are rendered with toString(), so any cell type yields text; an absent value gives
         * an empty string.
         */
        val requestedDateTime: String get() = data.getDataValue("requestedDateTime")?.toString() ?: ""
        val adjustedDateTime: String get() = data.getDataValue("adjustedDateTime")?.toString() ?: ""
        val summaryStatus: String get() = data.getDataValue("summaryStatus")?.toString() ?: ""
    }

    class AdjustableCalculation(
        private val data: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustableSummary.adjustableSummaryCalculation")
    ) : CellDataSink by data {
        /**
         * This is the same set type that diffSets accepts, so the calculation's entries can be
         * passed to it directly.
         */
        val dataEntries: Set<Map.Entry<ValueMap, DataCell?>>
            get() = data.dataEntries
    }

    class AdjustedCalculation(
        private val data: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustableSummary.adjustedSummaryCalculation")
    ) : CellDataSink by data {
        val dataEntries: Set<Map.Entry<ValueMap, DataCell?>>
            get() = data.dataEntries
    }
}
