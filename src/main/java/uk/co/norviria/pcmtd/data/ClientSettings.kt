/*
 * Stores one client's saved settings as a serializable value; every field has a default, so a
 * property missing from the input decodes to empty, null or zero.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientSettings(
    val name: String = "",
    val nino: String = "",
    val vrn: String = "",
    val activeTaxYear: String = "",
    val finalReturnConfigs: Map<String, FinalReturnConfig>? = null,
    val dataSourcePairs: List<FilePair> = emptyList(),
    val niState: NiReturnsState? = null,
    val vatState: VatAccountState? = null,
    val testUserJson: String = "",
    val signupDetailMap: Map<String, SignupDetail> = emptyMap(),
    val lastUsedDays: Int = 0
){
    /**
     * Builds a new KeyData from nino, vrn and activeTaxYear on each read.
     */
    val keyData: KeyData get() = KeyData(nino, vrn, activeTaxYear)
    /**
     * Joins lastUsedDays and nino with a colon, so 3 and "X" give "3:X".
     */
    val ninoUsageString: String get() = "$lastUsedDays:$nino"

    companion object
}
