package unnamed

/**
 * Numeric values.
 */
class NumericCell(
    number: Double,
    cellReference: String,
    path: String
) : CellValue<Double>(number, cellReference, path)
