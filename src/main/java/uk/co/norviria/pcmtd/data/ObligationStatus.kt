/*
 * Serializable two-state obligation status with a lenient string parser.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
enum class ObligationStatus {
    OPEN,
    FULFILLED;

    companion object {
        /**
         * Any string starting with f or F gives FULFILLED; everything else, including an empty
         * string, gives OPEN.
         */
        fun parse(s: String) = if (s.startsWith('f', ignoreCase = true)) FULFILLED else OPEN
    }
}
