/*
 * Cell whose value is a list of other cells.
 */
package unnamed

class ObjectListCell(
    value: List<DataCell>,
    cellReference: String,
    path: String
) : CellValue<List<DataCell>>(value, cellReference, path) {

    override fun toString(): String = value.toString()

    /**
     * Builds a new list, but the element cells in it are the same instances and are not copied.
     */
    override fun copy(): DataCell =
        ObjectListCell(value.toMutableList(), cellReference, path)
}
