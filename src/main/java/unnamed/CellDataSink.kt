/*
 * Contract for accepting data cells by sheet name and reporting whether any are held.
 */
package unnamed

interface CellDataSink {

    fun hasData() : Boolean

    fun tryAddDataValue(sheetName: String, dataValue: DataCell): PageResult

}
