package unnamed

/**
 * Numeric values.
 */
class NumericCell(
    value: Double,
    cellReference: String,
    path: String
) : CellValue<Double>(value, cellReference, path)
