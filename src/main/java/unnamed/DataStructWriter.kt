package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/** Writes figures HMRC returned into [struct]'s fields by name; a null value leaves its field out. */
class DataStructWriter(private val struct: DataStruct) {
    fun double(key: String, value: Double?) = value?.let { write(key, NumericCell(it, "", "HMRC")) }
    fun boolean(key: String, value: Boolean?) = value?.let { write(key, BooleanCell(it, "", "HMRC")) }

    private fun write(key: String, cell: DataCell) {
        val result = struct.tryAddDataValue(key, cell)
        if (result is PageResult.AddFailure) throw result.error
    }
}
