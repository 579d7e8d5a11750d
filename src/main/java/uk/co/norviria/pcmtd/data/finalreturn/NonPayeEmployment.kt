/*
 * Models non-PAYE employment income for kotlinx serialization; every field defaults to null, so
 * missing keys decode without error.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

@Serializable
data class NonPayeEmployment(
    val submittedOn: String? = null,
    val source: String? = null,
    val totalNonPayeIncome: Double? = null,
    val nonPayeIncome: NonPayeIncome? = null
) {
    /**
     * Annotated separately because the outer class's serializer needs a serializer for this nested
     * type.
     */
    @Serializable
    data class NonPayeIncome(
        val tips: Double? = null
    )
}
