/*
 * Wraps a schema-backed DataStruct of adjustable summaries as three nested views. The root lists
 * business sources, and each source lists its summaries. Every level delegates CellDataSink to its
 * own struct. Nothing is cached, so each property read goes back to the underlying struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class AdjustableSummaries(private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("BSAdjustableSummaries")) : CellDataSink by dataStruct {

    /**
     * Builds new BusinessSource wrappers on every read, so two reads give different objects; an
     * empty list gives an empty result.
     */
    val businessSources : List<BusinessSource> get() = dataStruct.getListDataStruct("businessSources").map { BusinessSource(it) }

    class BusinessSource(private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("businessSources")) : CellDataSink by dataStruct {

        val businessId get() = getString("businessId")
        val typeOfBusiness get() = getString("typeOfBusiness")
        val summaries get() = dataStruct.getListDataStruct("summaries").map { AdjustableSummary(it) }

        fun getString(key: String): String = dataStruct.getStringValue(key)
    }

    class AdjustableSummary(private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("businessSources")) : CellDataSink by dataStruct {

        val calculationId get() = getString("calculationId")
        /**
         * The stored value goes through DateFormatter.formatDate, so callers get display text
         * rather than the raw string.
         */
        val requestedDateTime get() =
            DateFormatter.formatDate(getString("requestedDateTime"))
        val summaryStatus get() = getString("summaryStatus")
        val adjustedDateTime get() =
            DateFormatter.formatDate(getString("adjustedDateTime"))

        fun getString(key: String): String = dataStruct.getStringValue(key)
    }
}
