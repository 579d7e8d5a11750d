/*
 * Defines serializable nested types for employment financial details, where an employer holds an
 * optional reference and name.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

@Serializable
class HmrcHeldFinancialDetails {

    @Serializable
    class FinancialEmployment {

        private val employer: Employer? = null

        @Serializable
        data class Employer(
            val employerRef: String? = null,
            val employerName: String? = null
        ) {

            companion object {}
        }

        companion object {}
    }
}
