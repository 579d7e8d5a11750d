package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * HMRC Create Test User response for an individual or organisation. Extra keys in incoming JSON are
 * skipped instead of failing decoding.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class TestUser(
    val userId: String,
    val password: String,
    val userFullName: String,
    val emailAddress: String,
    val individualDetails: IndividualDetails? = null,
    val nino: String? = null,
    val vrn: String? = null,
    val vatRegistrationDate: String? = null
) {
    @Serializable
    @JsonIgnoreUnknownKeys
    data class IndividualDetails(val address: Address? = null)

    @Serializable
    @JsonIgnoreUnknownKeys
    data class Address(val postcode: String? = null)
}
