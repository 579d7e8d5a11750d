/*
 * Copies data structs with every cell rebound to a new cell reference, and checks one cell against
 * its value definition. copyStruct and mapValue call each other, so nested structs and object
 * lists are rebound at every depth. Validation runs in a fixed order: nested struct errors, then
 * mandatory presence, then pattern, then minimum and maximum limits. It returns the first message
 * found, or null when the cell passes.
 */
package unnamed

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Copies the struct, binding every cell to the given cell reference and, where given,
 * to a new path and raw JSON.
 */
fun copyStruct(struct: DataStruct, cellReference: String, path: String?, rawJson: String?): DataStruct {
    // Null field entries stay null, and a null rawJson keeps the struct's own JSON.
    return DataStruct(
        struct.name, struct.msgMap,
        DataFieldMap(struct.msgData.dataFields.mapValues {
            it.value?.mapValue(cellReference, path, rawJson)
        }.toMutableMap()),
        rawJson ?: struct.rawJson)
}
private fun DataCell.mapValue(cellReference: String, path: String?, rawJson: String?): DataCell = when (this) {
    is StructValue -> StructValue(copyStruct(value,cellReference,path, rawJson), cellReference, path ?: this.path)
    is ObjectListCell -> ObjectListCell(value.map { it.mapValue(cellReference, path, rawJson) }, cellReference, path ?: this.path)
    is DateCell -> DateCell(value.toDouble(), cellReference, path ?: this.path)
    is BooleanCell -> BooleanCell(value, cellReference, path ?: this.path)
    is NumericCell -> NumericCell(value.toDouble(), cellReference, path ?: this.path)
    is StringCell -> StringCell(value, cellReference, path ?: this.path)
    is SectionTypeCell -> SectionTypeCell(value, cellReference, path ?: this.path)
    is StringListCell -> StringListCell(value, cellReference, path ?: this.path)
    else -> copy()
}
private fun findValidationError(def: ValueMap, dataCell: DataCell?): String? {
    if (def.dataType == DataType.STRUCT) {
        val structCell = (dataCell as? StructValue)
        if (structCell != null) {
            val struct = structCell.value
            if (struct != null) {
                // A struct with no data counts as valid and returns at once, which skips the
                // mandatory, pattern and range checks below. A struct with data but no errors
                // falls through to them.
                if (struct.hasData()) {
                    val structErrors = struct.validityCheck()
                    if (structErrors != null) {
                        return structErrors
                    }
                } else {
                    return null
                }
            }
        }
    }
    if (def.dataType == DataType.LIST) {
        val listStructCell = (dataCell as? ObjectListCell)
        if (listStructCell != null) {
            val listStruct = listStructCell.value
            if (listStruct != null) {
                // Items that are not StructValue, or that hold null, are skipped, and the first
                // item reporting errors ends the check.
                for (item in listStruct) {
                    val structCell = item as? StructValue
                    if (structCell != null) {
                        val struct = structCell.value
                        if (struct != null) {
                            val structErrors = struct.validityCheck()
                            if (structErrors != null) {
                                return structErrors
                            }
                        }
                    }
                }
            }
        }
    }
    if (def.mandatory && dataCell == null) {
        return "Value '${def.getDisplayLabel()}' is mandatory but not present"
    }
    // Regex.matches needs the whole text to match, so the pattern [0-9]+ rejects "12a". A
    // LIST_STRING cell that is not a StringListCell gets no pattern check, because the else branch
    // only covers other types. A malformed pattern makes Regex throw.
    if (def.validPattern.isNotEmpty() && dataCell != null) {
        val r = Regex(def.validPattern)
        if (def.dataType == DataType.LIST_STRING) {
            val listCell = (dataCell as? StringListCell)
            if (listCell != null) {
                val list = listCell.value
                if (list != null) {
                    for (element in list) {
                        if (!r.matches(element)) {
                            return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nElements do not match pattern ${def.validPattern}"
                        }
                    }
                }
            }
        }
        else if (!r.matches(dataCell.toString())) {
            // Non-list types are matched against the cell's toString() form.
            return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nDoes not match pattern ${def.validPattern}"
        }
    }

    def.minVal?.let { min ->
        if (min.inclusive) {
            // A missing cell is compared as 0.0. For example, an inclusive limit of 5 rejects 4
            // but accepts 5, while the exclusive branch below also rejects 5.
            if (min.limit > (dataCell?.toDouble() ?: 0.0)) {
                return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nValue is less than ${min.limit}"
            }
        }
        else if (min.limit >= (dataCell?.toDouble() ?: 0.0)) {
            return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nValue is less than or equal ${min.limit}"
        }
    }
    def.maxVal?.let { max ->
        if (max.inclusive) {
            // This mirrors the minimum check: with an inclusive limit of 10, 10 passes and 10.5
            // fails, and an exclusive limit also rejects 10.
            if (max.limit < (dataCell?.toDouble() ?: 0.0)) {
                return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nValue is greater than ${max.limit}"
            }
        }
        else if (max.limit <= (dataCell?.toDouble() ?: 0.0)) {
            return "Invalid value for ${def.getDisplayLabel()}: '$dataCell'\nValue is greater than or equal ${max.limit}"
        }
    }
    return null
}

/**
 * Public entry point that delegates unchanged to findValidationError.
 */
fun validate(def: ValueMap, dataCell: DataCell?): String? = findValidationError(def, dataCell)
