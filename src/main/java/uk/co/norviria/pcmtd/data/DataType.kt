/*
 * Serializable enum of eight type tags; kotlinx.serialization encodes each one by its constant
 * name.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
enum class DataType {
    STRING,
    DOUBLE,
    BOOLEAN,
    DATE,
    STRUCT,
    LIST,
    SECTION_HEADING,
    LIST_STRING
}
