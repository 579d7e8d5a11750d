/*
 * Holds a mutable map from ValueMap to cell, and copy builds a new map that shares the same cells.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap

class DataFieldMap(val dataFields: MutableMap<ValueMap, DataCell?>) {

    fun copy(): DataFieldMap =
        DataFieldMap(dataFields.toMutableMap())
}
