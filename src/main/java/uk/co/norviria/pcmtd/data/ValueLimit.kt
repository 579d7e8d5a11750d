/*
 * Serializable numeric limit with an inclusive flag; the defaults let decoding omit either field.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class ValueLimit(
    val limit: Double = 0.0,
    val inclusive: Boolean = false
)
