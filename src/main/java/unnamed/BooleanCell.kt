/*
 * Wraps a Boolean as a cell value bound to a reference and path.
 */
package unnamed

class BooleanCell(value: Boolean, cellReference: String, path: String): CellValue<Boolean>(value, cellReference, path) {
}
