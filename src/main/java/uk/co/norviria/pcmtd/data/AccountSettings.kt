/*
 * Holds one account's settings as a serializable value; the access token is marked transient, so
 * it is left out of serialized form and reads back as empty.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AccountSettings(
    val name: String = "",
    val nino : String = "",
    val vrn : String = "",
    val activeTaxYear: String = "",
    val finalReturnConfigs : Map<String, FinalReturnConfig>? = null,
    val agent : AgentSettings? = null,
    val encRefreshToken : String = "",
    @Transient val encAccessToken : String = "",
    val dataSourcePairs : List<FilePair> = listOf(),
    val testUserJson : String = "",
    val lastUsedDays : Int = 0
)  {
    /**
     * Joins lastUsedDays and nino with a colon, so 3 and "X1" give "3:X1".
     */
    val ninoUsageString get() = "$lastUsedDays:$nino"

    companion object {

    }
}
