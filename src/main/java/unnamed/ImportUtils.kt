package unnamed

/** The workbook's quarter columns: which column holds a quarter, and the dates of its cumulative period. */
object ImportUtils {
    fun findPeriodIndex(
        field: String,
        headerKeys: List<DataCell?>,
        targetQuarter: Int
    ): Int? {
        if (field.namesEquivalent("cumulativePeriodEnding")) {
            headerKeys.forEachIndexed { idx, cell ->
                val str = cell?.toString()?.take(7)
                // The first 7 characters must match "quarter". All digits in the whole text
                // are then joined, so "Quarter 3" gives 3 but "Quarter 1 2024" gives 12024 and
                // does not match.
                if (str?.namesEquivalent("quarter") == true) {
                    val qNum = cell.toString().filter { it.isDigit() }.toIntOrNull()
                    if (qNum != null && targetQuarter == qNum) {
                        return idx
                    }
                }
            }
        }
        return null
    }

    fun buildKeyPair(
        period: String,
        endDate: String,
        partialQuarter: Boolean,
        fileEndDate: DataCell
    ): Pair<DateCell, DateCell> {
        val periodEndDate =
            DateCell(
                period,
                fileEndDate.cellReference,
                fileEndDate.path
            )
        val validEndDate =
            if (DateFormatter.daysUntil(endDate) >= 10 && !partialQuarter) {
                DateFormatter.currentDate()
            } else {
                endDate
            }
        val periodStartDate =
            DateCell(
                validEndDate,
                fileEndDate.cellReference,
                fileEndDate.path
            )
        return Pair(periodEndDate, periodStartDate)
    }
}
