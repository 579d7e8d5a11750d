package unnamed

// Text value whose numeric form ignores everything but digits, '.' and '-'
class StringCell(value: String, cellReference: String, path: String) : CellValue<String>(value, cellReference, path) {

    override fun toDouble(): Double {
        // "-1,234.50" gives -1234.5; empty or unparseable text such as "1.2.3" gives 0.0.
        return value.replace(Regex("[^0-9.-]"), "").toDoubleOrNull() ?: 0.0
    }
}
