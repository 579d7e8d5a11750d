package unnamed

import uk.co.norviria.pcmtd.data.DataType

/**
 * One row of a section schema: a field's key, type and checks, and for STRUCT and LIST fields
 * the rows beneath it. A key may list alternative names after commas.
 *
 * Positional order is key, type, pattern, mandatory, minLimit, maxLimit. Each limit is a pair
 * of the bound and whether it is inclusive. The schema files name the same parameters in
 * several ways (name/key/apiKey, type/dataType, required/isRequired, subFields/childFields and
 * so on); every spelling lands in the same property.
 */
class FieldDefinition(
    name: String = "",
    type: DataType = DataType.STRING,
    pattern: String? = null,
    mandatory: Boolean = false,
    minLimit: Pair<Double, Boolean>? = null,
    maxLimit: Pair<Double, Boolean>? = null,
    display_name: String? = null,
    children: List<FieldDefinition> = emptyList(),
    key: String? = null,
    apiKey: String? = null,
    dataType: DataType? = null,
    required: Boolean = false,
    isRequired: Boolean = false,
    regex: String? = null,
    regexPattern: String? = null,
    min: Pair<Double, Boolean>? = null,
    max: Pair<Double, Boolean>? = null,
    minValue: Pair<Double, Boolean>? = null,
    maxValue: Pair<Double, Boolean>? = null,
    label: String? = null,
    displayName: String? = null,
    description: String? = null,
    jsonPropertyName: String? = null,
    subFields: List<FieldDefinition> = emptyList(),
    childFields: List<FieldDefinition> = emptyList(),
    childrenNodes: List<FieldDefinition> = emptyList(),
    fields: List<FieldDefinition> = emptyList(),
) {
    val key: String = key ?: apiKey ?: name
    val dataType: DataType = dataType ?: type
    val pattern: String = pattern ?: regexPattern ?: regex ?: ""
    val mandatory: Boolean = mandatory || required || isRequired
    val minLimit: Pair<Double, Boolean>? = minLimit ?: min ?: minValue
    val maxLimit: Pair<Double, Boolean>? = maxLimit ?: max ?: maxValue
    val displayName: String? = display_name ?: displayName ?: label ?: description ?: jsonPropertyName
    val children: List<FieldDefinition> = children + subFields + childFields + childrenNodes + fields
}

/** The schema row under the name SchemaDefinitions.5 and .10 use. */
typealias FieldSpec = FieldDefinition

/** The schema row under the name SchemaDefinitions.11 uses. */
typealias MapEntry = FieldDefinition
