/*
 * A named record of typed fields keyed by ValueMap, filled one incoming value at a time and read
 * back by field name or alias. Values arrive by plain name (tryAddStringValue, tryAddDataValue) or
 * by dotted path (the ByPath variants). When no direct field matches, a value is routed into
 * STRUCT fields and LIST items, and child structs are built on demand from the part of msgMap
 * beneath the container's full key. msgMap holds the whole schema keyed by dotted path, while
 * msgData holds only this level's fields. Child structs reuse the parent's ValueMap instances, so
 * identity (===) lookups in msgMap recover a field's full key. All list writes go through
 * tryAddToList, which fills the last item or appends a new one.
 */
package uk.co.norviria.pcmtd.data.source

import kotlinx.serialization.Serializable
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import unnamed.BooleanCell
import unnamed.CellDataSink
import unnamed.DataCell
import unnamed.DataStructSerializer
import unnamed.DateCell
import unnamed.NumericCell
import unnamed.ValueMatcher
import unnamed.ObjectListCell
import unnamed.LogLevel
import unnamed.ValueMapRegistry
import unnamed.describe
import unnamed.PageResult
import unnamed.StringListCell
import unnamed.DataFieldMap
import unnamed.StructValue
import unnamed.StringCell
import unnamed.struct
import unnamed.validate

/**
 * Serialization goes through DataStructSerializer rather than a generated serializer.
 */
@Serializable(DataStructSerializer::class)
open class DataStruct(val name: String, val msgMap: ValueMapRegistry, val msgData: DataFieldMap, val rawJson: String? = null) : CellDataSink {

    /**
     * Computed on every read by walking all fields through hasData(), including nested structs.
     */
    val hasData: Boolean
        get() = hasData()

    /**
     * msgMap is passed as the same instance, the fields come from msgData.copy(), and rawJson is
     * not passed, so it is null in the copy.
     */
    fun deepCopy(): DataStruct = DataStruct(name, msgMap, msgData.copy())

    /** Creates a struct with the same map and a null value for each direct field of this struct. */
    fun createEmpty(): DataStruct {
        // Only direct children get a null slot. With name "order", key "order.id" gives suffix
        // "id" and is kept, while "order.line.qty" gives "line.qty", which contains a dot, and is
        // skipped.
        val message = mutableMapOf<ValueMap, DataCell?>()
        msgMap.values.forEach { (key, vm) ->
            val suffix = key.removePrefix("$name.")
            if (suffix.isNotEmpty() && !suffix.contains('.')) message[vm] = null
        }
        return DataStruct(name, msgMap, DataFieldMap(message))
    }

    /**
     * A null cell never counts as data, and an empty field map gives false. LIST counts only items
     * that are StructValue with data, and LIST_STRING counts any non-empty list even if its
     * strings are blank.
     */
    override fun hasData() : Boolean {
        return msgData.dataFields.any { (field, cell) ->
            when (field.dataType) {
                DataType.STRUCT      -> (cell as? StructValue)?.struct?.hasData() == true
                DataType.LIST        -> (cell as? ObjectListCell)?.value?.any {
                    (it as? StructValue)?.struct?.hasData() == true
                } == true
                DataType.LIST_STRING -> (cell as? StringListCell)?.value?.isNotEmpty() == true
                else                 -> cell?.toString()?.isNotBlank() == true
            }
        }
    }

    /**
     * Returns true if all fields that have data in either struct match, ignoring blank fields.
     * Optionally ignore named fields.
     */
    fun isDataMatch(other: DataStruct?, ignoreKeys: List<String> = emptyList()): Boolean {
        // Identity short-circuit; it also covers comparing a struct with itself when it has data.
        if (this === other) return true
        // Two structs without data match, and so does a struct without data compared with null.
        if (!hasData() && other?.hasData() != true) return true
        // Reached only when this struct has data, so a null other cannot match.
        if (other == null) return false
        // Ignored keys are dropped from both sides by name or alias before any comparison.
        val thisFields = msgData.dataFields
            .filterKeys { vm -> ignoreKeys.none { ValueMatcher.matchesNameOrAlias(vm, it) } }
        val otherFields = other.msgData.dataFields
            .filterKeys { vm -> ignoreKeys.none { ValueMatcher.matchesNameOrAlias(vm, it) } }

        // Every field present in this must match other.
        val allKeys = thisFields.keys
        for (key in allKeys) {
            // Fields are paired by exact ValueMap.name, not by alias or instance, so two structs
            // built from different registries can still be compared.
            val otherKey = otherFields.keys.firstOrNull { it.name == key.name }
            if (otherKey == null) {
                // The level check keeps the message string from being built when Info logging is
                // off.
                if (Log.config.minLevel <= LogLevel.Info) {
                    Log.processLog(LogLevel.Info, Log.tag, null,
                        "Mismatch: ${key.name} -> ${thisFields[key]} missing from other $name")
                }
                return false
            }
            // A null value here matches only a null value or a struct without data on the other
            // side (see valuesMatch).
            val thisValue = thisFields[key]
            val otherValue = otherFields[otherKey]
            if (!valuesMatch(thisValue, otherValue, ignoreKeys)) {
                if (Log.config.minLevel <= LogLevel.Info) {
                    Log.processLog(LogLevel.Info, Log.tag, null,
                        "Mismatch: ${key.name} -> $thisValue vs ${otherKey.name} -> $otherValue")
                }
                return false
            }
        }
        // Fields present only in other must be empty.
        for ((otherKey, otherValue) in otherFields) {
            if (thisFields.keys.none { it.name == otherKey.name }) {
                if (!valueIsEmpty(otherValue)) {
                    if (Log.config.minLevel <= LogLevel.Info) {
                        Log.processLog(LogLevel.Info, Log.tag, null,
                            "Mismatch: ${otherKey.name} -> $otherValue only present in other $name")
                    }
                    return false
                }
            }
        }
        return true
    }

    /**
     * Nulls match each other and structs without data. Nested structs recurse with the same
     * ignoreKeys, and object lists compare item by item. All other cells compare by toString().
     */
    private fun valuesMatch(
        left: DataCell?,
        right: DataCell?,
        ignoreKeys: List<String>
    ): Boolean {
        if (left == null && right == null) return true
        if (left == null && right is StructValue) {
            return !right.struct.hasData()
        }
        if (right == null && left is StructValue) {
            return !left.struct.hasData()
        }
        if (left == null || right == null) return false

        return when {
            left is StructValue && right is StructValue ->
                left.struct.isDataMatch(right.struct, ignoreKeys)
            left is ObjectListCell && right is ObjectListCell -> {
                val leftList = left.value
                val rightList = right.value
                // Order matters: lists [A, B] and [B, A] do not match even though they hold the
                // same items.
                leftList.size == rightList.size &&
                        leftList.zip(rightList).all { (l, r) -> valuesMatch(l, r, ignoreKeys) }
            }
            else -> left.toString() == right.toString()
        }
    }

    /**
     * A plain value cell counts as non-empty here whatever its text.
     */
    private fun valueIsEmpty(cell: DataCell?): Boolean = when (cell) {
        null -> true
        is StructValue -> !cell.struct.hasData()
        is ObjectListCell -> cell.value.isEmpty()
        is StringListCell -> cell.value.isEmpty()
        else -> false
    }

    /**
     * Equality is identity, so two structs with identical data are unequal. Use isDataMatch to
     * compare contents. hashCode matches this by using the identity hash.
     */
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int =  System.identityHashCode(this)

    /** Returns the first validation failure among the field values, or null if all are valid. */
    open fun validityCheck(): String? {
        // Fields are checked in msgData iteration order, and only the first failure is returned.
        for ((field, value) in msgData.dataFields) {
            val failure = validate(field, value)
            if (failure != null) return failure
        }
        return null
    }

    /** Finds the data field whose name or alias matches [name]. */
     private fun findValueMap(name: String): ValueMap? {
        // Searches only this level's fields, unlike getDataValue, which recurses into structs.
        return msgData.dataFields.keys.firstOrNull { ValueMatcher.matchesNameOrAlias(it, name) }
    }

    /** Returns the full dot-notation container key in msgMap for a STRUCT or LIST field matching [name]. */
    fun findContainerFullPath(name: String): String? {
        // Returns the first msgMap entry, in iteration order, whose key is equivalent to name or
        // whose ValueMap matches it, limited to containers. For example, a list registered under
        // "order.lines" yields "order.lines".
        return msgMap.values.entries
            .firstOrNull { (container, vm) ->
                (ValueMatcher.namesEquivalent(container, name) || ValueMatcher.matchesNameOrAlias(vm, name))
                        && (vm.dataType == DataType.STRUCT || vm.dataType == DataType.LIST)
            }?.key
    }

    /**
     * Every segment but the last must name a direct container field. For example, "lines.qty" with
     * text "3" resolves "lines" as a LIST, and the item struct then handles "qty" through
     * tryAddStringValue, which may still search deeper by name.
     */
    fun tryAddValueByPath(path: String, text: String, cellReference: String, cellPath: String): PageResult {
        val parts = path.split(".")
        if (parts.size == 1) {
            // Blank text on a STRUCT/LIST key is ignored rather than creating an empty container.
            val vEntry = getDataEntry(parts[0])
            // getDataEntry recurses, so a nested container with this name also makes empty text a
            // no-op.
            if (text.isEmpty() && vEntry != null) {
                val type = vEntry.key.dataType
                if (type == DataType.STRUCT || type == DataType.LIST) return PageResult.Success
            }
            return tryAddStringValue(parts[0], text, cellReference, cellPath)
        }
        val key = parts[0]
        val rest = parts.drop(1).joinToString(".")
        // Only this level's fields are searched for the first segment.
        val vm = findValueMap(key) ?: return PageResult.NotFound("Path $key not found")
        return when (vm.dataType) {
            DataType.STRUCT -> {
                val existing = getDataValue(key) as? StructValue
                val ds = existing?.struct ?: run {
                    // Use the msgMap key as the child struct's prefix, not vm.name.
                    val structKey = msgMap.values.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                    // The new child is stored at once, so it stays in place even if the remaining
                    // path fails.
                    createChildStruct(structKey).also { replaceDataStruct(vm.name, it) }
                }
                ds.tryAddValueByPath(rest, text, cellReference, cellPath)
            }
            DataType.LIST -> {
                // vm was taken from these same keys by findValueMap, so the entry is expected to
                // exist. The non-null assertion throws otherwise.
                val mutableListEntry = msgData.dataFields.entries.firstOrNull{ it.key == vm }!!
                tryAddToList(required = vm,
                    entry = mutableListEntry,
                    current = getDataValue(key)) { ds -> ds.tryAddValueByPath(rest, text, cellReference, cellPath) }
            }
            else -> PageResult.NotFound("$key is not a container")
        }
    }

    /**
     * A first pass matches this level's fields by name or alias, and a second pass tries nested
     * structs and lists. Non-list fields accept one value: once set, they return AlreadySet, so
     * the first value wins.
     */
    open fun tryAddStringValue(fieldName: String, text: String, cellReference: String, cellPath: String): PageResult {
        for (entry in msgData.dataFields.entries) {
            val (field, current) = entry
            if (ValueMatcher.matchesNameOrAlias(field, fieldName)) {
                // Lists are exempt, so further values go to their items.
                if(current != null && field.dataType != DataType.LIST){
                    return PageResult.AlreadySet
                }
                when (field.dataType) {
                    // current is null here. A child struct is created, stored and then asked for
                    // the same name. If it answers NotFound, the when ends and Success is returned
                    // with the empty child left in place.
                    DataType.STRUCT -> {
                        val ds = createChildStruct(msgMap.values.entries.firstOrNull { it.value === field }?.key ?: field.name)
                        replaceDataStruct(field.name, ds)
                        val ic = ds.tryAddStringValue(fieldName, text, cellReference, cellPath)
                        if (ic !is PageResult.NotFound) return ic
                    }

                    //a string matched the name of a list so see if the field name matches a child of the list
                    DataType.LIST ->  return tryAddToList(field, entry, current){
                        if(text.isEmpty())
                            PageResult.Success
                        else
                            it.tryAddStringValue(fieldName, text, cellReference, cellPath)
                    }
                    // The text is kept as-is, with no date parsing at this point.
                    DataType.DATE   -> entry.setValue(DateCell(text, cellReference, cellPath))
                    DataType.STRING -> entry.setValue(StringCell(text, cellReference, cellPath))
                    // Everything except digits, '.' and '-' is removed, so "1,234.50 GBP" becomes
                    // 1234.5. Text that leaves nothing parseable sets no value, yet Success is
                    // still returned.
                    DataType.DOUBLE -> text.replace(Regex("[^0-9.-]"), "").toDoubleOrNull()?.let {
                        entry.setValue(NumericCell(it, cellReference, cellPath))
                    }
                    DataType.LIST_STRING -> {
                        // For example, "a, b,,c" gives [a, b, c], and blank text gives an empty
                        // list.
                        val items = if (text.isBlank()) emptyList()
                                    else text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        entry.setValue(StringListCell(items, cellReference, cellPath))
                    }
                    else -> return PageResult.AddFailure(
                        IllegalStateException(buildString {
                            append("Field '${ValueMatcher.getDisplayLabel(field)}' at cell $text")
                            append("\nCannot assign value of $text to a field of type ${field.dataType}")
                        })
                    )
                }
                return PageResult.Success
            }
        }
        //look for a field that is either struct or a list where rows might contain more structures with a field matching the required field name
        for (nestedEntry in msgData.dataFields.entries) {
            val (nestedField, nestedCurrent) = nestedEntry
            if (nestedField.dataType == DataType.STRUCT) {
                // A missing child is created and stored before the search, so it remains even when
                // it has no matching field.
                val ds = (nestedCurrent as? StructValue)?.struct ?: createChildStruct(msgMap.values.entries.firstOrNull { it.value === nestedField }?.key ?: nestedField.name).also { replaceDataStruct(nestedField.name, it) }
                val ic = ds.tryAddStringValue(fieldName, text, cellReference, cellPath)
                if (ic !is PageResult.NotFound) {
                    // replaceDataStruct already stored the child with empty anchors. This rewrite
                    // gives the StructValue the reference and path of the value that filled it.
                    if (nestedCurrent == null) nestedEntry.setValue(StructValue(
                        ds,
                        cellReference,
                        cellPath
                    ))
                    return ic
                }
            }
            if(nestedField.dataType == DataType.LIST){
                // list must contain a field with named fieldName
                val listKey = msgMap.values.entries.firstOrNull { it.value === nestedField }?.key ?: nestedField.name
                // The list is entered only if some schema key beneath it, at any depth, matches
                // fieldName, so unrelated lists do not gain empty items.
                if(msgMap.values.entries.any { (k, v) -> k.startsWith("$listKey.") && ValueMatcher.matchesNameOrAlias(v, fieldName) }){
                    return tryAddToList(nestedField, nestedEntry, nestedCurrent){
                        it.tryAddStringValue(fieldName, text, cellReference, cellPath)
                    }
                }
            }
        }
        // Reached only when no direct field, nested struct or list accepted the name.
        return PageResult.NotFound("No field found matching $fieldName")
    }

    /**
     * Runs three passes. First, lists whose last item has data and still lacks this field; then
     * structs with data that still lack it; then a direct match with type conversion, with lists
     * and structs tried as fallbacks. The first two passes keep filling the current row. For
     * example, if lines ends with {qty=2, price=null}, an incoming "price" goes there rather than
     * to a same-named top-level field.
     */
    override fun tryAddDataValue(fieldName: String, cell: DataCell): PageResult {
        // If a list's last item has data, the list has a qualified child field matching fieldName
        // and that field is still empty in the last item, add the value to the list.
        for (entry in msgData.dataFields.entries) {
            val (field, current) = entry
            if (field.dataType == DataType.LIST) {
                // Lists without a last StructValue item, including empty lists, are skipped.
                val lastStruct = (current as? ObjectListCell)?.value?.lastOrNull() as? StructValue ?: continue
                if (!lastStruct.struct.hasData()) continue
                val fieldPrefix = msgMap.values.entries.firstOrNull { it.value === field }?.key
                    ?: field.name
                val listHasQualifiedField = msgMap.values.entries.any { (k, v) ->
                    k.startsWith("$fieldPrefix.") &&
                    (ValueMatcher.matchesNameOrAlias(v, fieldName) || v.name.endsWith(".$fieldName", ignoreCase = true))
                }
                if (!listHasQualifiedField) continue
                // getDataValue recurses, so a value anywhere in the last item counts as already
                // filled.
                if (lastStruct.struct.getDataValue(fieldName) != null) continue
                return tryAddToList(field, entry, current) { ds -> ds.tryAddDataValue(fieldName, cell) }
            }
        }

        // If a struct with data contains a field qualified with a matching prefix and that field is still empty,
        // delegate rather than writing self with the short name.
        for ((field, current) in msgData.dataFields) {
            if (field.dataType == DataType.STRUCT) {
                val structValue = (current as? StructValue)?.struct ?: continue
                if (!structValue.hasData()) continue
                val fieldPrefix = msgMap.values.entries.firstOrNull { it.value === field }?.key
                    ?: field.name
                val hasQualifiedField = msgMap.values.entries.any { (k, v) ->
                    k.startsWith("$fieldPrefix.") && ValueMatcher.matchesNameOrAlias(v, fieldName)
                }
                if (!hasQualifiedField) continue
                if (structValue.getDataValue(fieldName) != null) continue
                // A NotFound answer lets the loop try the next struct.
                val ic = structValue.tryAddDataValue(fieldName, cell)
                if (ic !is PageResult.NotFound) return ic
            }
        }

        for (entry in msgData.dataFields.entries) {
            val (field, current) = entry
            // Direct name/alias match
            if (ValueMatcher.matchesNameOrAlias(field, fieldName)) {
                // A STRING cell for a STRUCT or LIST field is not assigned; it counts as done.
                if ((field.dataType == DataType.STRUCT || field.dataType == DataType.LIST) && cell.dataType == DataType.STRING) {
                    return PageResult.Success
                }
                // As in tryAddStringValue, the first value wins.
                if(current != null ){
                    return PageResult.AlreadySet
                }
                when {
                    // A numeric cell for a date field is wrapped through DateCell's cell
                    // constructor.
                    field.dataType == DataType.DATE && cell.dataType == DataType.DOUBLE ->
                        entry.setValue(DateCell(cell))
                    field.dataType == DataType.DATE && cell.dataType == DataType.STRING ->
                        entry.setValue(DateCell(cell.toString(), cell.cellReference, cell.path))
                    field.dataType == cell.dataType -> {
                        // Regex.matches needs the whole value to match, not a substring.
                        if (field.validPattern.isNotBlank() && !Regex(field.validPattern).matches(cell.toString()))
                            return PageResult.AddFailure(IllegalStateException(buildString {
                                append("\nInvalid value for ${ValueMatcher.getDisplayLabel(field)}: '$cell'")
                                append("\nDoes not match pattern ${field.validPattern}")
                            }))
                        entry.setValue(cell)
                    }
                    field.dataType == DataType.STRING && cell.dataType == DataType.DOUBLE -> {
                        val d = cell.toDouble()
                        // Whole numbers lose the fraction: 12.0 becomes "12", while 12.5 stays
                        // "12.5".
                        val text = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                        entry.setValue(StringCell(text, cell.cellReference, cell.path))
                    }
                    // Same stripping as the text path. An unparseable value stores nothing but
                    // still gives Success.
                    field.dataType == DataType.DOUBLE && cell.dataType == DataType.STRING ->
                        cell.toString().replace(Regex("[^0-9.-]"), "").toDoubleOrNull()?.let {
                            entry.setValue(NumericCell(it, cell.cellReference, cell.path))
                        }
                    // The text is split on commas and trimmed, and when a pattern is set, every
                    // item must match it in full.
                    field.dataType == DataType.LIST_STRING && cell.dataType == DataType.STRING ->
                        cell.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.let { items ->
                            if (field.validPattern.isNotBlank() && !items.all { Regex(field.validPattern).matches(it) })
                                return PageResult.AddFailure(IllegalStateException(buildString {
                                    append("\nInvalid value for ${ValueMatcher.getDisplayLabel(field)}: '$cell'")
                                    append("\nDoes not match pattern ${field.validPattern}")
                                }))
                            entry.setValue(StringListCell(items, cell.cellReference, cell.path))
                        }
                    field.dataType == DataType.BOOLEAN && cell.dataType == DataType.STRING -> {
                        val s = cell.toString()
                        // Prefixes are tested before digits: "True" gives true and "0" gives
                        // false. "yes" gives null, so nothing is stored but Success is still
                        // returned.
                        val b = when {
                            s.startsWith("t", ignoreCase = true) -> true
                            s.startsWith("f", ignoreCase = true) -> false
                            s == "1"                             -> true
                            s == "0"                             -> false
                            else -> null
                        }
                        b?.let { entry.setValue(BooleanCell(it, cell.cellReference, cell.path)) }
                    }
                    else -> return PageResult.AddFailure(IllegalStateException(buildString {
                        append("Field '${ValueMatcher.getDisplayLabel(field)}' at cell ${describe(cell)}")
                        append("\nCannot assign value of type ${cell.dataType} to a field of type ${field.dataType}")
                    }))
                }
                return PageResult.Success
            }
            if (field.dataType == DataType.LIST) {
                // The list accepts the name in three ways: the part before the last dot names the
                // list ("lines.qty" gives "lines"); the last segment is listed in elementNames; or
                // a schema key beneath the list matches. A name without a dot is compared whole,
                // so the list's own name matches.
                val childMatch = ValueMatcher.matchesNameOrAlias(field, fieldName.substringBeforeLast('.'))
                        || field.elementNames.split(',').map { it.trim() }.filter { it.isNotEmpty() }.any { it.equals(fieldName.substringAfterLast('.'), ignoreCase = true) }
                        || run {
                    val fullKey = msgMap.values.entries.firstOrNull { it.value === field }?.key ?: field.name
                    msgMap.values.entries.any { (k, v) ->
                        k.startsWith("$fullKey.") &&
                        (ValueMatcher.matchesNameOrAlias(v, fieldName) || v.name.endsWith(".$fieldName", ignoreCase = true))
                    }
                }
                if (childMatch) {
                    // A whole list value for the list field itself replaces the current value.
                    if(ValueMatcher.matchesNameOrAlias(field, fieldName) && cell is ObjectListCell){
                        entry.setValue(cell)
                        return PageResult.Success
                    }
                    return tryAddToList(field, entry, current) { ds -> ds.tryAddDataValue(fieldName, cell) }
                }
            }
            if (field.dataType == DataType.STRUCT) {
                // A missing child is created and stored before the attempt and remains even when
                // nothing is added.
                val ds = current?.let{(it as  StructValue).struct} ?: createChildStruct(
                    msgMap.values.entries.firstOrNull { it.value === field }?.key ?: field.name
                ).also { replaceDataStruct(field.name, it) }
                val ic = ds.tryAddDataValue(fieldName, cell)
                // NotFound and AlreadySet from the child do not stop the loop, so later fields
                // still get a chance.
                if (ic is PageResult.Success || ic is PageResult.AddFailure) return ic
            }
        }
        return PageResult.NotFound("No field found matching $fieldName")
    }

    /**
     * Path-aware version of tryAddDataValue. Supports dotted paths by navigating nested structures.
     */
    fun tryAddDataValueByPath(path: String, cell: DataCell): PageResult {
        // Same navigation as tryAddValueByPath, but with a typed cell and tryAddDataValue at the
        // last segment.
        val parts = path.split(".")
        if (parts.size == 1) return tryAddDataValue(parts[0], cell)
        val key = parts[0]
        val rest = parts.drop(1).joinToString(".")
        // Only this level's fields are searched for each leading segment.
        val vm = findValueMap(key) ?: return PageResult.NotFound("Path segment '$key' not found in '$name'")
        return when (vm.dataType) {
            DataType.STRUCT -> {
                val existing = getDataValue(key) as? StructValue
                val ds = existing?.struct ?: run {
                    // Use the msgMap key as the child struct's prefix, not vm.name.
                    val structKey = msgMap.values.entries.firstOrNull { it.value === vm }?.key ?: vm.name
                    createChildStruct( structKey).also { replaceDataStruct(vm.name, it) }
                }
                ds.tryAddDataValueByPath(rest, cell)
            }

            DataType.LIST -> {
                // vm comes from these keys, so the entry is expected to exist, and the assertion
                // throws otherwise.
                val mutableListEntry = msgData.dataFields.entries.firstOrNull{ it.key == vm }!!
                tryAddToList(
                    required = vm,
                    entry = mutableListEntry,
                    current = getDataValue(key)) { ds -> ds.tryAddDataValueByPath(rest, cell) }
            }
            else -> PageResult.NotFound("'$key' is not a struct or list")
        }
    }

    /** Adds to the last list item if it accepts the value, otherwise appends a new item. */
    private fun tryAddToList(required: ValueMap, entry: MutableMap.MutableEntry<ValueMap, DataCell?>, current: DataCell?, addItem: (DataStruct) -> PageResult): PageResult {
        // The current items are copied, and a new ObjectListCell is stored only on success. A rejected
        // add therefore leaves the entry untouched.
        val list = (current as? ObjectListCell)?.value?.toMutableList() ?: mutableListOf()
        val lastStruct = list.lastOrNull() as? StructValue
        // The lambda writes into the last item's struct object itself. The copied list only
        // decides which ObjectListCell is stored.
        val ic1 = lastStruct?.let  { addItem(it.struct) }
        // The list keeps the last item's anchor reference and path.
        if (ic1 is PageResult.Success) {
            entry.setValue(ObjectListCell(list.toList(), lastStruct!!.cellReference, lastStruct.path))
            return PageResult.Success
        }
        // NotFound or AlreadySet from the last item starts a new item. For example, a second "qty"
        // when the last row already has one opens a new row.
        if(ic1 is PageResult.AddFailure) return ic1
        // Use the msgMap key as the item struct's prefix, not the value-sheet vm.name.
        val listKey = msgMap.values.entries.firstOrNull { it.value === required }?.key ?: required.name
        // The new item gets the schema slice beneath the list's full key, with a null slot for
        // each direct child.
        val ds = createListItemStruct(listKey)
        val ic2 = addItem(ds)
        if (ic2 is PageResult.Success) {
            // Find a non-null cell to use as the anchor point.
            val firstCell = ds.dataEntries.firstOrNull { it.value != null }?.value
            val anchorRef = firstCell?.cellReference ?: ""
            val anchorPath = firstCell?.path ?: ""
            list.add(StructValue(ds, anchorRef, anchorPath))
            // The whole list takes the newest item's anchor.
            entry.setValue(ObjectListCell(list.toList(), anchorRef, anchorPath))
            return PageResult.Success
        }
        // On failure the new item is discarded and the entry is not rewritten.
        return ic2
    }

    /** Creates a child struct with only the msgMap entries beneath [parentKey]. */
    private fun createChildStruct(parentKey: String): DataStruct {
        // The map keeps descendants at every depth so that grandchildren can be built later, but
        // only direct children get fields. Under "order.lines", "order.lines.qty" becomes a field,
        // while "order.lines.tax.rate" stays only in the map.
        val subMap = msgMap.values.filterKeys { it.startsWith("$parentKey.") }
        val messageMap = ValueMapRegistry(subMap.toMutableMap())
        val message = mutableMapOf<ValueMap, DataCell?>()
        messageMap.values.forEach { (key, vm) ->
            val suffix = key.removePrefix("$parentKey.")
            if (suffix.isNotEmpty() && !suffix.contains('.')) message[vm] = null
        }
        // The child's name is its full key, which is the prefix its own child lookups use.
        return DataStruct(parentKey, messageMap, DataFieldMap(message))
    }

    /** Creates an item struct for a list, with only msgMap entries beneath [listKey]. */
    private fun createListItemStruct(listKey: String): DataStruct {
        // Built the same way as createChildStruct, with the list's full key as both prefix and
        // name.
        val subMap = msgMap.values.filterKeys { it.startsWith("$listKey.") }
        val messageMap = ValueMapRegistry(subMap.toMutableMap())
        val message = mutableMapOf<ValueMap, DataCell?>()
        messageMap.values.forEach { (key, vm) ->
            val suffix = key.removePrefix("$listKey.")
            if (suffix.isNotEmpty() && !suffix.contains('.')) message[vm] = null
        }
        return DataStruct(listKey, messageMap, DataFieldMap(message))
    }

    /** Returns the DataCell for [name], searching recursively into nested structs. */
    open fun getDataValue(name: String): DataCell? {
        // Depth-first in field order through STRUCT fields only; list items are not searched. A
        // direct match returns even when its value is null, which hides same-named fields deeper
        // down.
        for ((field, current) in msgData.dataFields) {
            if (ValueMatcher.matchesNameOrAlias(field, name)) return current
            if (field.dataType == DataType.STRUCT) {
                val found = (current as? StructValue)?.struct?.getDataValue(name)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Missing values give null here, an empty string in getStringValue and 0.0 in getDoubleValue.
     */
    open fun getStringOrNull(name: String): String? = getDataValue(name)?.toString()
    open fun getStringValue(name: String): String = getDataValue(name)?.toString() ?: ""
    open fun getDoubleOrNull(name: String): Double? = getDataValue(name)?.toDouble()
    open fun getDoubleValue(name: String): Double = getDataValue(name)?.toDouble() ?: 0.0
    /**
     * Only BooleanCell cells give a result; any other cell type gives null.
     */
    open fun getBooleanOrNull(name: String): Boolean? = (getDataValue(name) as? BooleanCell)?.value

    /**
     * Items without data are left out, so the result can be shorter than the stored list.
     */
    open fun getListDataStruct(name: String): List<DataStruct> {
        return (getDataValue(name) as? ObjectListCell)?.value?.mapNotNull {
            (it as StructValue).struct.takeIf { s -> s.hasData() }
        } ?: emptyList()
    }
    /**
     * Cells of any other type give an empty list.
     */
    open fun getListString(name: String): List<String> = (getDataValue(name) as? StringListCell)?.value ?: emptyList()

    /** Returns the DataStruct at [name], searching recursively into nested structs. */
    open fun getDataStructOrNull(name: String): DataStruct? = (getDataValue(name) as? StructValue)?.struct

    /** Returns the Map.Entry whose key name matches [name], searching recursively into nested structs. */
    open fun getDataEntry(name: String): MutableMap.MutableEntry<ValueMap, DataCell?>? {
        // Same search order as getDataValue. The live entry is returned, so setValue writes into
        // whichever struct owns it, nested or not.
        for (entry in msgData.dataFields.entries) {
            val (field, current) = entry
            if (ValueMatcher.matchesNameOrAlias(field, name)) return entry
            if (field.dataType == DataType.STRUCT) {
                val found = (current as? StructValue)?.struct?.getDataEntry(name)
                if (found != null) return found
            }
        }
        return null
    }

    /** Returns the direct data entries of this struct. */
    open val dataEntries: Set<Map.Entry<ValueMap, DataCell?>>
        get() = msgData.dataFields.entries

    /** Replaces the STRUCT value whose field name equals [structName], ignoring case. */
    fun replaceDataStruct(structName: String, newDs: DataStruct): Boolean {
        // Matches the exact name ignoring case, not aliases, and only the first STRUCT field. The
        // new value has empty anchors, and the return right after the write ends the iteration
        // over keys.
        msgData.dataFields.keys.forEach { mapList ->
            if (mapList.dataType == DataType.STRUCT && mapList.name.equals(structName, ignoreCase = true)) {
                msgData.dataFields[mapList] = StructValue(newDs, "", "")
                return true
            }
        }
        return false
    }

    /** Appends [struct] to the LIST field matching [fieldName]; creates the list if it doesn't yet exist. */
    fun addListItem(fieldName: String, struct: DataStruct): PageResult {
        // Only this level's LIST fields are searched, matched by name or alias.
        val entry = msgData.dataFields.entries.find {
            it.key.dataType == DataType.LIST && ValueMatcher.matchesNameOrAlias(it.key, fieldName)
        } ?: return PageResult.NotFound("No list field found matching $fieldName")
        // A missing or non-list value starts an empty list, and the stored list cell's anchors are
        // reset to empty.
        val current = (entry.value as? ObjectListCell)?.value ?: emptyList()
        entry.setValue(ObjectListCell(current + StructValue(struct, "", ""), "", ""))
        return PageResult.Success
    }

    /** Removes (nulls) the field whose name matches [name]; returns true if found. */
    open fun removeDataValue(name: String): Boolean {
        // The key stays with a null value, so the field remains in the schema and can be filled
        // again by the tryAdd methods. Only this level is searched.
        msgData.dataFields.keys.forEach { listdata ->
            if (ValueMatcher.matchesNameOrAlias(listdata, name)) {
                msgData.dataFields[listdata] = null
                return true
            }
        }
        return false
    }
}
