/*
 * Converts DataStruct values to and from JSON through kotlinx.serialization, with
 * SchemaDefinitions supplying struct instances, schema names and registries. Encoding walks a
 * struct's non-null cells and recurses into nested structs and lists. Decoding first settles on a
 * struct name, either inferred from the object's keys or supplied by the caller. It then finds a
 * ValueMapRegistry whose key is equivalent to that name and fills a fresh struct from it. Nested
 * objects and arrays get sub-registries holding only the keys under "structName.", and they
 * recurse through jsonToValue. Any encoder or decoder that is not a JSON one makes these methods
 * throw SerializationException.
 */
package unnamed

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Serializer that converts a [DataStruct] to/from JSON using the schema
 * definitions in [SchemaDefinitions]. Only JSON encoders and decoders are supported.
 *
 * Usage:
 *  - As a KSerializer for [DataStruct]
 *  - Manually encode with [encodeStruct]
 *  - Manually decode with [parseStruct] using the structure name
 */
internal object DataStructSerializer : KSerializer<DataStruct> {
    /**
     * The kind is only a label here, because the JSON that is actually written comes from
     * structToJson via encodeJsonElement.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DataStruct", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataStruct) {
        encodeStruct(encoder, value)
    }

    override fun deserialize(decoder: Decoder): DataStruct {
        return decodeStruct(decoder)
    }

    /**
     * Serializes a populated [struct] into a JSON encoder.
     */
    fun encodeStruct(encoder: Encoder, struct: DataStruct) {
        // Any encoder that is not a JsonEncoder fails here before any output is written.
        val json = encoder as? JsonEncoder ?: throw SerializationException("DataStructSerializer only supports JSON encoding")
        json.encodeJsonElement(structToJson(struct))
    }

    /**
     * Deserializes JSON into an instance of a concrete struct, choosing the target type from the schema definitions
     * by the keys of the JSON object.
     * Values in the JSON payload that match fields of the struct are assigned to the instance.
     */
    fun decodeStruct(decoder: Decoder): DataStruct {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("DataStructSerializer only supports JSON decoding")
        val element = json.decodeJsonElement()
        // A non-object element gives an empty key set, so the struct name is then chosen from no
        // keys at all.
        val javaName = inferStructName(element)
        return toStruct(element, javaName)
    }

    /**
     * A blank string skips parsing and returns an unfilled struct from requireStruct. Otherwise
     * the caller's name is used as given, without inference, and malformed JSON throws from
     * parseToJsonElement.
     */
    fun parseStruct(json: String, structName: String): DataStruct {
        if (json.isBlank()) return SchemaDefinitions.requireStruct(structName)
        val element = Json.parseToJsonElement(json)
        return toStruct(element, structName)
    }

    // ----- JSON generation -----
    private fun structToJson(struct: DataStruct): JsonElement {
        // A struct without data is written as JsonNull, so an empty nested struct shows up as null
        // rather than {}.
        if (!struct.hasData()) return JsonNull
        return buildJsonObject {
            // Preserve original ValueMap name (without prefix) as JSON property key
            val values = struct.msgData.dataFields.filterValues { it != null }
            for ((valueMap, cell) in values) {
                // Only the last dotted segment becomes the key, for example "Order.customer.name"
                // gives "name".
                val key = valueMap.name.substringAfterLast('.')
                // The filter above has already removed null cells, which is what this non-null
                // assertion depends on.
                put(key, valueToJson(cell!!))
            }
        }
    }

    private fun valueToJson(io: DataCell): JsonElement {
        return when (io) {
            is StructValue -> structToJson(io.value)
            is StringListCell -> buildJsonArray { io.value.forEach { add(JsonPrimitive(it)) } }
            is ObjectListCell -> buildJsonArray {
                for (cell in io.value) {
                    val struct = (cell as? StructValue)?.value
                    val only = struct?.getDataValue("anonValue")
                    // A list element whose struct holds exactly one field, "anonValue", with a
                    // non-null value is flattened to that value. This gives [1, 2] instead of
                    // [{"anonValue":1}, {"anonValue":2}].
                    if (only != null && struct!!.msgData.dataFields.size == 1) {
                        add(only.toJson())
                    } else {
                        add(valueToJson(cell))
                    }
                }
            }
            else -> {

                // Every other cell kind produces its own JSON through toJson.
                return io.toJson()
            }
        }
    }

    // ----- JSON decode -----
    private fun inferStructName(element: JsonElement): String {
        val keys = (element as? JsonObject)?.keys ?: emptySet()
        return SchemaDefinitions.bestMatchingSchema(keys)
    }


    private fun toStruct(element: JsonElement, javaStructName: String): DataStruct {
        // Look up schema metadata
        // Use sectionSchemas to find the ValueMapRegistry by schema name
        val entry = SchemaDefinitions.sectionSchemas.entries.firstOrNull { it.key.namesEquivalent(javaStructName) }
            ?: throw SerializationException("No mapping found for structure: $javaStructName")
        // The first registry entry whose key is namesEquivalent to the name wins, and when no
        // entry matches, the lookup above throws.
        return elementToStruct(element, javaStructName, entry.value)
    }

    private fun elementToStruct(element: JsonElement, structName: String, registry: ValueMapRegistry): DataStruct {
        // The instance comes from requireStruct. A JSON null, array or primitive returns it
        // unfilled.
        val struct = SchemaDefinitions.requireStruct(structName)
        if (element is JsonObject) {
            fillStruct(struct, element, registry)
        }
        return struct
    }

    private fun fillStruct(struct: DataStruct, json: JsonObject, registry: ValueMapRegistry) {
        // JSON keys that match no field by name or alias are skipped. Values that cannot be
        // converted leave the field's existing value, and fields absent from the JSON are left
        // untouched.
        for ((name, jsonVal) in json) {
            // Find the field whose name matches the JSON key
            val valueMap = struct.msgData.dataFields.keys.firstOrNull {
                it.matchesNameOrAlias(name)
            } ?: continue
            val io = jsonToValue(jsonVal, valueMap, registry) ?: continue
            struct.msgData.dataFields[valueMap] = io
        }
    }

    private fun jsonToValue(element: JsonElement, valueMap: ValueMap, registry: ValueMapRegistry): DataCell? {
        return when {
            element is JsonObject && valueMap.dataType == DataType.STRUCT -> {
                // Find the struct name from registry that maps to this ValueMap
                val structName = registry.values.entries.find { it.value === valueMap || (it.value.name == valueMap.name && it.value.dataType == valueMap.dataType) }?.key ?: valueMap.name
                val subRegistry = ValueMapRegistry(registry.values.filterKeys { it.startsWith("$structName.") }.toMutableMap())
                val struct = jsonObjectToStruct(element, structName, subRegistry)
                // Wrap in StructValue so it can be used in the value map
                StructValue(struct, "","")
            }
            // Items that are not primitives are dropped, so the list can be shorter than the
            // array.
            element is JsonArray && valueMap.dataType == DataType.LIST_STRING -> {
                val list = mutableListOf<String>()
                for (item in element) {
                    (item as? JsonPrimitive)?.content?.let { list.add(it) }
                }
                StringListCell(list,"","")
            }
            element is JsonArray && valueMap.dataType == DataType.LIST -> {
                // Handle lists of structs
                jsonArrayToList(element, valueMap, registry)
            }
            // Primitives are converted according to the field's declared type. A primitive given
            // for a field type that primitiveToValue does not handle yields null.
            element is JsonPrimitive -> primitiveToValue(element, valueMap)
            else -> null
        }
    }

    private fun jsonObjectToStruct(jsonObject: JsonObject, structName: String, registry: ValueMapRegistry): DataStruct {
        // Provide nulls up front for first-level fields
        val map = mutableMapOf<ValueMap, DataCell?>()
        // Only direct children get a null slot, so the struct knows its own field set. With
        // "Order.customer", the key "Order.customer.name" qualifies, while
        // "Order.customer.address.city" leaves "address.city" and is excluded.
        for ((name, v) in registry.values) {
            if (!name.removePrefix("$structName.").contains('.'))
                map[v] = null
        }
        val struct = DataStruct(structName, registry, DataFieldMap(map))
        for ((fieldName, jsonVal) in jsonObject) {
            val fqName = "$structName.$fieldName"
            // Unlike fillStruct, the lookup here is by exact fully qualified name only, with no
            // alias matching, and unknown keys are skipped.
            val valueMap = registry.values[fqName] ?: continue
            // The same sub-registry is passed down, so deeper levels still resolve full path keys.
            val io = jsonToValue(jsonVal, valueMap, registry) ?: continue
            struct.msgData.dataFields[valueMap] = io
        }
        return struct
    }

    private fun jsonArrayToList(jsonArray: JsonArray, valueMap: ValueMap, registry: ValueMapRegistry): ObjectListCell {
        // Find the struct name from registry that matches this ValueMap
        val structName = registry.values.entries.find { it.value === valueMap || (it.value.name == valueMap.name && it.value.dataType == valueMap.dataType) }?.key ?: valueMap.name
        
        // Create a sub-registry for elements of this list
        val subRegistry = ValueMapRegistry(registry.values.filterKeys { it.startsWith("$structName.") }.toMutableMap())
        val objects = mutableListOf<DataCell>()
        for (element in jsonArray) {
            val io = when (element) {
                is JsonObject -> StructValue(buildStruct(element, structName, subRegistry),"","")
                is JsonPrimitive -> primitiveToValue(element, valueMap) // Fallback for primitive list items
                else -> null
            }
            // Elements that convert to null are left out, so the resulting list may be shorter
            // than the JSON array.
            if (io != null) objects.add(io)
        }
        return ObjectListCell(objects,"","")
    }

    /**
     * Builds each list element in the same steps as jsonObjectToStruct: null slots for direct
     * children, then exact-name assignment of the JSON values.
     */
    private fun buildStruct(jsonObject: JsonObject, structName: String, registry: ValueMapRegistry): DataStruct {
        val map = mutableMapOf<ValueMap, DataCell?>()
        for ((name, v) in registry.values) {
            if (!name.removePrefix("$structName.").contains('.'))
                map[v] = null
        }
        val struct = DataStruct(structName, registry, DataFieldMap(map))
        for ((fieldName, jsonVal) in jsonObject) {
            val fqName = "$structName.$fieldName"
            val valueMap = registry.values[fqName] ?: continue
            val io = jsonToValue(jsonVal, valueMap, registry) ?: continue
            struct.msgData.dataFields[valueMap] = io
        }
        return struct
    }

    private fun primitiveToValue(primitive: JsonPrimitive, valueMap: ValueMap): DataCell? =
        when (valueMap.dataType) {
            DataType.STRING -> {
                var s = primitive.content
                // Trimming applies only when trim equals "ends", ignoring case. Case "upper" or
                // "lower" is matched case-insensitively, and any other value leaves the text
                // alone. With trim "ends" and case "UPPER", "  abc " becomes "ABC".
                if (valueMap.trim.equals("ends", ignoreCase = true)) {
                    s = s.trim()
                }
                when (valueMap.case.uppercase()) {
                    "UPPER" -> s = s.uppercase()
                    "LOWER" -> s = s.lowercase()
                }
               StringCell(s,"","")
            }
            // Content that is not numeric yields null, so fillStruct keeps the field's previous
            // value.
            DataType.DOUBLE -> primitive.doubleOrNull?.let { NumericCell(it,"","") }
            DataType.BOOLEAN -> primitive.booleanOrNull?.let { BooleanCell(it,"","") }
            DataType.DATE -> {
                // Numbers, and strings that parse as numbers, are taken directly as date serials.
                // Any other content is tried as an ISO date, and a JSON null gives no content and
                // so null.
                primitive.doubleOrNull?.let { DateCell(it,"","") } ?: primitive.contentOrNull?.let { parseIsoDate(it) }
            }
            DataType.LIST_STRING -> {
                // Split a comma-separated string into trimmed, non-empty items
                val list = primitive.content.split(",").map { value -> value.trim() }.filter { it.isNotEmpty() }
                StringListCell(list ,"","")
            }
            else -> null
        }

    private fun parseIsoDate(raw: String): DateCell? = runCatching {
        // Parse as an ISO LocalDate (YYYY-MM-DD); on failure null is returned.
        val ld = LocalDate.parse(raw)
        // The serial counts days from 1900-01-01 and adds 2. So 1900-01-01 gives 2, and 2000-01-01
        // gives 36524 + 2 = 36526.
        val excelEpoch = LocalDate.of(1900, 1, 1)
        // Date serial: days since 1900-01-01 plus 2.
        val serial = ChronoUnit.DAYS.between(excelEpoch, ld).toDouble() + 2.0
        DateCell(serial,"","")
    }.onFailure {
        // LocalDate.parse throws on text that is not an ISO date. runCatching captures that
        // exception, and getOrNull then returns null, so the field stays unset.
        val message = "Failed to parse ISO date '$raw'"
        val tag = Log.tag
        // The error is logged only when the configured minimum level admits Error.
        if (Log.config.minLevel <= LogLevel.Error) {
            Log.processLog(LogLevel.Error, tag, it, message)
        }
    }.getOrNull()
}
