/*
 * Cell whose value is a ReturnSection, adding no members of its own to CellValue.
 */
package unnamed

class SectionTypeCell(
    value: ReturnSection,
    cellReference: String,
    path: String
) : CellValue<ReturnSection>(value, cellReference, path)
