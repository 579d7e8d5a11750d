package unnamed

/** The cell type under the name the data classes use. */
typealias DataValue = DataCell
