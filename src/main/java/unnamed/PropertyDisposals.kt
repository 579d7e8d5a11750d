/*
 * Wraps residential property disposal data, splitting it into multiple-property and
 * single-property entry lists. Each entry exposes its net gain and net loss. Validation runs the
 * structure's own check first, then the gain and loss rule on each entry in turn, and returns the
 * first message found. Entry lists are rebuilt from the structure on every property read.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class PropertyDisposals(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ResidentialPropertyDisposalsOverridePPD")
) : CellDataSink {

    /**
     * Every read maps the stored list again and makes new wrappers, so loops should keep the
     * result rather than read this again.
     */
    val multiplePropertyDisposals: List<MultiplePropertyDisposal>
        get() = dataStruct.getListDataStruct("multiplePropertyDisposals").map(::MultiplePropertyDisposal)

    val singlePropertyDisposals: List<SinglePropertyDisposal>
        get() = dataStruct.getListDataStruct("singlePropertyDisposals").map(::SinglePropertyDisposal)

    /**
     * Because of the short-circuit, the single list is only built when the multiple list is empty.
     */
    fun hasAnyDisposals(): Boolean {
        return multiplePropertyDisposals.isNotEmpty() || singlePropertyDisposals.isNotEmpty()
    }

    /** Returns the first validation error, prefixed with the 1-based entry number, or null when all is valid */
    fun validate(): String? {
        dataStruct.validityCheck()?.let { return it }
        // Multiple entries are checked before single ones, and the first failure returns at once.
        // For example, if the first multiple entry is valid and the second fails, the message is
        // prefixed with "Multiple property disposals entry 2: ".
        multiplePropertyDisposals.forEachIndexed { index, disposal ->
            val gain = disposal.amountOfNetGain
            val loss = disposal.amountOfNetLoss
            validateNetGainAndLoss(gain, loss)?.let { return "Multiple property disposals entry ${index + 1}: $it" }
        }
        singlePropertyDisposals.forEachIndexed { index, disposal ->
            val gain = disposal.amountOfNetGain
            val loss = disposal.amountOfNetLoss
            validateNetGainAndLoss(gain, loss)?.let { return "Single property disposals entry ${index + 1}: $it" }
        }
        return null
    }

    override fun hasData(): Boolean = dataStruct.hasData()

    val dataEntries: Set<Map.Entry<ValueMap, DataCell?>>
        get() = dataStruct.dataEntries

    override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)

    /**
     * MultiplePropertyDisposal and SinglePropertyDisposal expose the same fields and read them the
     * same way.
     */
    class MultiplePropertyDisposal(private val dataStruct: DataStruct) : CellDataSink {
        val amountOfNetGain: Double?
            get() = findDouble("amountOfNetGain")

        val amountOfNetLoss: Double?
            get() = findDouble("amountOfNetLoss")

        override fun hasData(): Boolean = dataStruct.hasData()

        fun findDouble(key: String): Double? = dataStruct.getDoubleOrNull(key)

        override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)
    }

    class SinglePropertyDisposal(private val dataStruct: DataStruct) : CellDataSink {
        val amountOfNetGain: Double?
            get() = findDouble("amountOfNetGain")

        val amountOfNetLoss: Double?
            get() = findDouble("amountOfNetLoss")

        override fun hasData(): Boolean = dataStruct.hasData()

        fun findDouble(key: String): Double? = dataStruct.getDoubleOrNull(key)

        override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)
    }
}
