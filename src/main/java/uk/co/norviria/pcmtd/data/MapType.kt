/*
 * Serializable enum naming four kinds of mapping, with no behaviour beyond its constants.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
enum class MapType {
    LABEL,
    RANGE_NAME,
    ABSOLUTE,
    ABSENT;
}
