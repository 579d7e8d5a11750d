/*
 * Registry of ValueMaps by field key, where putting an existing key replaces the earlier entry.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap

class ValueMapRegistry(val values: MutableMap<String, ValueMap> = mutableMapOf()) {

    fun put(fieldKey: String, valueMap: ValueMap) {
        values[fieldKey] = valueMap
    }

    /**
     * Counts the given keys that are registered, so {a, b, c} checked against registered keys {a,
     * c} gives 2.
     */
    fun countKeysIn(keysToFind: Set<String>): Int {
        return values.keys.intersect(keysToFind).size
    }
}
