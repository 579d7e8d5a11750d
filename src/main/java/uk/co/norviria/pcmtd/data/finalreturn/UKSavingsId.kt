/*
 * Serializable savings account reference: a required account id plus an optional account name.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable

@Serializable
data class UKSavingsId(
    val savingsAccountId: String,
    val accountName: String = ""
)
