/*
 * Wraps FinalDeclarationObligation entries so the list serializes as one object with an
 * obligations field.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class FinalDeclarationObligations(
    val obligations: List<FinalDeclarationObligation>
)
