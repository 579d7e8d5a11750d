package unnamed

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.math.floor

/**
 * Date values.
 * Excel stores all dates as day numbers; toString renders them in iso-8601 format.
 */
class DateCell(
    value: Double,
    cellReference: String,
    path: String,
) : CellValue<Double>(value, cellReference, path) {

    override fun toString(): String {
        // A stored zero renders as an empty string rather than as a date.
        if (value == 0.0) return ""
        val excelEpoch = 25569 // epoch of 1 Jan 1970 in Excel dates.
        // Rounding down drops the time-of-day fraction: 25570.5 gives 1 day, so 1970-01-02.
        val daysSinceEpoch = value - excelEpoch
        return LocalDate(1970,1,1).plus(
            floor(daysSinceEpoch).toInt(),
            unit = DateTimeUnit.DAY
        ).toString()

    }

    constructor(value: String, cellReference: String, path: String) : this(
        value = toExcelDate(value),
        cellReference = cellReference,
        path = path
    )

    override fun copy(): DataCell =
        DateCell(value, cellReference, path)

    constructor(io: DataCell) : this(
        value = io.toDouble(),
        cellReference = io.cellReference,
        path = io.path
    )
}
