/*
 * Holds one value map's settings as an immutable record that kotlinx.serialization can read and
 * write; every property has a default, so input may omit any of them.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, ValueMap() can be built with no arguments, and a Json
 * instance left at its default settings omits fields still equal to their defaults.
 */
@Serializable
data class ValueMap(
                    val name: String = "",
                    val displayName: String = "",
    val mapType: MapType = MapType.LABEL,
    val dataType: DataType = DataType.STRING,
    val elementNames: String = "",
    val case: String = "",
    val trim: String = "",
    val mandatory: Boolean = false,
    val validPattern: String = "",
                    val minVal: ValueLimit?=null,
                    val maxVal: ValueLimit?=null,
                    val owners: List<String> = emptyList(),
                    val aliases: List<String> = emptyList()
)
