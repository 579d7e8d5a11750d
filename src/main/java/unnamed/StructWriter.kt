package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Imperative writer for a [DataStruct], tracking a "current path" so that callers
 * can write fields and lists without repeating long dotted paths.
 *
 * The object retains mutable position state across calls:
 * - [setString], [setDouble], [setBoolean] for scalar fields.
 * - [writeValue] for writing any [DataValue].
 * - [writeValues] for writing values into consecutive list items.
 *
 * Path resolution order in [writeValues]:
 * 1. A container found in [root] for the qualified path.
 * 2. An equivalent key in [root]'s message map.
 * 3. Drop the last component of the prefix (fall up) and try again, repeating until
 *    a match is found or the prefix becomes empty.
 *
 * State:
 * - [currentPath]: the path prefix applied to incoming paths.
 * - [listCursors]: keyed by resolved list entry path. Stores the field path first
 *   written within the list items and the list-item index writes start from. When the
 *   next write arrives for the same entry + field path, the index advances to the
 *   current size of the list in [root].
 */
internal class StructWriter(private val root: DataStruct) {

    /** Path prefix applied to incoming paths. Empty means no prefix. */
    private var currentPath: String = ""

    /**
     * entry path → Pair(field path, start index).
     * Index is 0-based into the entry's list.
     */
    private val listCursors = mutableMapOf<String, Pair<String, Int>>()

    // ── Scalar helpers ────────────────────────────────────────────────────────

    /** Write a string field. No-op if [value] is null; throws if the write fails. */
    fun setString(path: String, value: String?) {
        if (value == null) return
        val result = writeValue(path, StringCell(value = value, cellReference = "HMRC", path = ""))
        // Only AddFailure is raised. NotFound and any other result are silently dropped, so a path
        // that doesn't resolve is not an error.
        if (result is PageResult.AddFailure) throw result.error
    }

    /** Write a double field. No-op if [value] is null; throws if the write fails. */
    fun setDouble(path: String, value: Double?) {
        if (value == null) return
        val result = writeValue(path, NumericCell(value = value, cellReference = "HMRC", path = ""))
        if (result is PageResult.AddFailure) throw result.error
    }

    /** Write a boolean field. No-op if [value] is null; throws if the write fails. */
    fun setBoolean(path: String, value: Boolean?) {
        if (value == null) return
        val result = writeValue(path, BooleanCell(value = value, cellReference = "HMRC", path = ""))
        if (result is PageResult.AddFailure) throw result.error
    }

    // ── Single value write ────────────────────────────────────────────────────

    /**
     * Write a single [DataValue] at the given optionally relative [path].
     *
     * Path resolution:
     * - If [path] itself resolves in [root] to a container, [currentPath] is ignored.
     * - Otherwise [currentPath] (if non-empty) is prepended before attempting the add.
     *
     * After a successful write [currentPath] is set to the container found, or else
     * to the parent of the written path (all components except the last).
     */
    fun writeValue(path: String, value: DataValue): PageResult {
        // If the path resolves in root to a container, treat it as an absolute
        // reference - currentPath is not prepended so the cursor can jump anywhere.
        val filledStruct = root.findContainerFullPath(path)
        val fullPath = when {
            // A path that already names a container is taken as absolute, so the cursor can jump
            // out of the current prefix.
            filledStruct != null -> path
            currentPath.isNotEmpty() -> "$currentPath.$path"
            else -> path
        }

        // For example, with currentPath "a.b" and path "c" (not a container), this adds at "a.b.c"
        // and on success currentPath becomes "a.b".
        val result = root.tryAddDataValueByPath(fullPath, value)

        // currentPath moves only on Success. After a failed write the next relative path still
        // resolves against the old prefix.
        if (result is PageResult.Success) {
            // Set currentPath to the container that was found, or the parent of the
            // written field if no container was involved.
            currentPath = filledStruct ?: fullPath.substringBeforeLast('.', "")
        }

        return result
    }

    // ── List value write ──────────────────────────────────────────────────────

    /**
     * Write values into consecutive list items. From index 1 on, [values] holds one
     * value per list item, all written at the same field path; null entries are skipped.
     *
     * The path is determined by resolution order (container -> equivalent key -> fall up).
     *
     * List cursor behaviour:
     * - First write for an entry: items start at index 0.
     * - Subsequent writes: the start index advances only when the field path is the
     *   same as the one first written (meaning the caller has moved to the next
     *   item); it then becomes the current size of the list in [root].
     *
     * [currentPath] is set to the container found, or to the prefix at which [path]
     * was resolved.
     */
    fun writeValues(path: String, values: List<DataValue?>): PageResult {
        // Resolution: try [path] qualified by [currentPath], fall up one component
        // at a time until there is a hit.
        var resolvedFullPath: String? = null
        var vmEntry: ValueMap? = null
        // The search starts at currentPath and drops one trailing component per pass. With
        // currentPath "a.b" and path "c" it tries "a.b.c", then "a.c", then "c".
        var cur = currentPath
        while (true) {
            val fullPath = if (cur.isEmpty()) path else "$cur.$path"

            // A container at this path: move the cursor there and stop.
            val filledStruct = root.findContainerFullPath(fullPath)
            // A container hit moves the cursor and returns Success without writing any of the
            // values.
            if (filledStruct != null) {
                currentPath = filledStruct
                return PageResult.Success
            }

            // Otherwise look for an equivalent VM entry.
            val resolvedEntry = root.msgMap.values.entries
                .firstOrNull { ValueMatcher.namesEquivalent(it.key, fullPath) }?.value
            if (resolvedEntry != null) {
                resolvedFullPath = fullPath
                vmEntry = resolvedEntry
                // The cursor is left at the prefix that matched, not at currentPath, so later
                // relative paths resolve from there.
                currentPath = cur
                break
            }

            // The empty prefix is still tried once before giving up.
            if (cur.isEmpty()) break// reached root without a hit
            cur = cur.substringBeforeLast('.', "")
        }

        if (resolvedFullPath == null) {
            // currentPath is left unchanged when nothing matches.
            Log.i { "No VM entry found for '$path'" }
            return PageResult.NotFound("No VM entry for '$path'")
        }

        // vmEntry is always set together with resolvedFullPath, so it is non-null here.
        Log.d { "Found VM entry ${vmEntry!!.dataType} for $resolvedFullPath" }

        val entryInfo = findListEntry(resolvedFullPath)

        val ic: PageResult = if (entryInfo != null) {
            val (entryPath, mapEntry) = entryInfo
            // This is the field path relative to the list entry. For example, "a.items.amount"
            // with entry "a.items" gives "amount".
            val structPath = resolvedFullPath.removePrefix("$entryPath.")
            val prevEntry = listCursors[entryPath]
            val index = if (prevEntry == null) {
                // First write: builds index 0
                listCursors[entryPath] = Pair(structPath, 0)
                0
            } else if (prevEntry.first == structPath) {
                // Same field written again: we've moved to a new item
                val list = (mapEntry.value as? ObjectListCell)?.value ?: emptyList()
                listCursors[entryPath] = Pair(structPath, list.size)
                list.size
            } else {
                // Different field within the same item: use the tracked index (no advance)
                prevEntry.second
            }
            appendValues(structPath, values, entryPath, mapEntry, index)
        } else {
            // Not a list - values[1] is the value written
            val single = values.getOrNull(1) ?: return PageResult.Success
            // currentPath was just set to the matching prefix, so writeValue rebuilds
            // resolvedFullPath from path, unless path alone names a container.
            writeValue(path, single)
        }

        return ic
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns Pair(entryName, mutableMapEntry) for the nearest list enclosing [path]. */
    private fun findListEntry(
        path: String
    ): Pair<String, MutableMap.MutableEntry<ValueMap, DataValue?>>? {
        // Try each ancestor of [path], nearest first
        var candidate = path.substringBeforeLast('.', "")
        // Only ancestors are tried, nearest first. The path itself is never taken as the list.
        while (candidate.isNotEmpty()) {
            val listEntry = root.msgMap.values.entries
                .firstOrNull {
                    ValueMatcher.namesEquivalent(it.key, candidate) && it.value.dataType == DataType.LIST
                } ?: run {
                candidate = candidate.substringBeforeLast('.', ""); continue
            }
            val structPath = candidate.substringBeforeLast('.', "")
            // This may create intermediate structs in root even when this candidate is later
            // skipped.
            val parentStruct = getOrCreateStruct(structPath) ?: run {
                candidate = candidate.substringBeforeLast('.', ""); continue
            }
            val mapEntry = parentStruct.msgData.dataFields.entries
                .firstOrNull { it.key == listEntry.value }
                ?: run {
                    // A null slot is inserted so the map yields a live entry whose setValue stores
                    // the list back into parentStruct.
                    parentStruct.msgData.dataFields[listEntry.value] = null
                    parentStruct.msgData.dataFields.entries.firstOrNull { it.key === listEntry.value }
                } ?: run {
                candidate = candidate.substringBeforeLast('.', ""); continue
            }
            return Pair(candidate, mapEntry)
        }
        return null
    }

    /**
     * Return the [DataStruct] at the end of [path], creating intermediate DataStructs
     * as needed. Lists are traversed using the last element (most recently built).
     * Returns null if a component cannot be matched or created.
     */
    private fun getOrCreateStruct(path: String): DataStruct? {
        // An empty path means the list's parent is root itself.
        if (path.isEmpty()) return root
        var current = root
        var parentPath = ""
        path.split('.').forEach { component ->
            parentPath = if (parentPath.isEmpty()) component else "$parentPath.$component"
            // The VM lookup uses the full dotted prefix, while getDataValue on the current struct
            // uses only the last component.
            val listVmKey = root.msgMap.values.entries
                .firstOrNull { ValueMatcher.namesEquivalent(it.key, parentPath) && it.value.dataType == DataType.LIST }?.value
            if (listVmKey != null) {
                // Sub-struct is a List: walk to (or create) the last element's struct.
                val existingList: ObjectListCell? = current.getDataValue(component) as? ObjectListCell
                // Only the last list element is walked into. Earlier items are never reached
                // through this path.
                val lastStruct: StructValue? = existingList?.value?.lastOrNull() as? StructValue
                if (lastStruct != null) {
                    current = lastStruct.value
                } else {
                    // No struct element at the end - build one.
                    val newStruct = buildSubStruct(parentPath)
                    val existingElems = existingList?.value ?: emptyList()
                    // The list is replaced by a new ObjectListCell holding the old elements plus the
                    // new struct.
                    current.msgData.dataFields[listVmKey] = ObjectListCell(
                        existingElems + StructValue(newStruct, "", ""),
                        "", ""
                    )
                    current = newStruct
                }
            } else {
                // Sub-struct is a plain struct - walk into (or create) it.
                val subStruct = when (val existing = current.getDataValue(component)) {
                    is StructValue -> existing.value
                    else -> {
                        // With no STRUCT entry for this prefix, the return exits getOrCreateStruct
                        // with null, not just this component.
                        val vmKey = root.msgMap.values.entries
                            .firstOrNull {
                                ValueMatcher.namesEquivalent(it.key, parentPath) && it.value.dataType == DataType.STRUCT
                            }?.value ?: return null
                        val newStruct = buildSubStruct(parentPath)
                        current.msgData.dataFields[vmKey] = StructValue(newStruct, "", "")
                        newStruct
                    }
                }

                current = subStruct
            }
        }
        return current
    }

    /**
     * Write [values] (from index 1 on) at [path] into consecutive list items starting
     * at [index], creating item structs as needed, then store the list in [mapEntry].
     */
    private fun appendValues(
        path: String,
        values: List<DataValue?>,
        listPath: String,
        mapEntry: MutableMap.MutableEntry<ValueMap, DataValue?>,
        index: Int
    ): PageResult {
        val existing = (mapEntry.value as? ObjectListCell)?.value ?: emptyList()
        val items = existing.toMutableList()

        val lastNonNull = values.indexOfLast { it != null }
        // If every value is null, the list in mapEntry is left untouched.
        if (lastNonNull < 0) return PageResult.Success
        for (i in 1..lastNonNull) {
            val dataValue = values[i] ?: continue
            // For example, with index 3, values[1] goes to item 3 and values[2] to item 4.
            val itemIndex = index + i - 1
            // Null values skipped earlier still get padded empty items when a later value needs a
            // higher index.
            while (items.size <= itemIndex) {
                items.add(StructValue(buildSubStruct(listPath), "", ""))
            }
            // This throws ClassCastException if an existing list element is not a StructValue.
            val sv = items[itemIndex] as StructValue
            val result = sv.value.tryAddDataValueByPath(path, dataValue)
            // Returning here skips setValue, so newly padded items are lost. Writes into items
            // that were already in the list remain, since only the list is copied, not its
            // structs.
            if (result is PageResult.AddFailure) return result
        }
        mapEntry.setValue(ObjectListCell(items.toList(), "", ""))
        return PageResult.Success
    }

    /** Build a [DataStruct] from all VM entries that are nested under [path]. */
    private fun buildSubStruct(path: String): DataStruct {
        // All descendants are kept in the sub message map, so deeper structs can be built from it
        // later.
        val entries = root.msgMap.values.filterKeys { it.startsWith("$path.") }.toMutableMap()
        val subMap = ValueMapRegistry(entries)
        val subFields = mutableMapOf<ValueMap, DataValue?>()
        subMap.values.forEach { (entryPath, valueMap) ->
            val leaf = entryPath.removePrefix("$path.")
            // Only direct children get a field slot. "a.items.amount" does under "a.items";
            // "a.items.sub.x" does not.
            if (leaf.isNotEmpty() && !leaf.contains('.')) subFields[valueMap] = null
        }
        return DataStruct(
            name = path,
            msgMap = subMap,
            msgData = DataFieldMap(subFields)
        )
    }
}
