/*
 * Wraps a schema struct holding an HMRC non-PPD response, exposing its customerAddedDisposals
 * sub-struct as a ResidentialDisposalsSection and its submission date, and forwarding writes and
 * the has-data check to that struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Wrapper for the ResidentialPropertyDisposalsNonPPDResponse structure.
 */
class NonPpdResponseSection(
    private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ResidentialPropertyDisposalsNonPPDResponse")
) : CellDataSink {

    val customerAddedDisposals: ResidentialDisposalsSection?
        get() = dataStruct.getDataStructOrNull("customerAddedDisposals")?.let {
            ResidentialDisposalsSection(it)
        }

    /**
     * Read from inside customerAddedDisposals rather than from the top level, so it is null when
     * either is absent.
     */
    val submittedOn: String?
        get() = dataStruct.getDataStructOrNull("customerAddedDisposals")?.getStringOrNull("submittedOn")

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun tryAddDataValue(path: String, value: DataCell) = dataStruct.tryAddDataValue(path, value)
}
