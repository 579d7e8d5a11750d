package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * A test individual as HMRC's Create Test User API returns it. Only the identifiers of the services
 * asked for are present; the others stay null.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class TestUser(
    val userId: String,
    val password: String,
    val userFullName: String = "",
    val emailAddress: String = "",
    val individualDetails: IndividualDetails? = null,
    val saUtr: String? = null,
    val nino: String? = null,
    val mtdItId: String? = null,
    val vrn: String? = null,
    val vatRegistrationDate: String? = null,
    val eoriNumber: String? = null,
    val groupIdentifier: String? = null,
) {
    @Serializable
    @JsonIgnoreUnknownKeys
    data class IndividualDetails(
        val firstName: String = "",
        val lastName: String = "",
        val dateOfBirth: String = "",
        val address: Address? = null,
    )

    @Serializable
    @JsonIgnoreUnknownKeys
    data class Address(
        val line1: String = "",
        val line2: String = "",
        val postcode: String = "",
    )
}
