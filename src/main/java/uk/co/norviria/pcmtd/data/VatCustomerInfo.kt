/*
 * Holds customer details and an optional flat rate scheme as kotlinx.serialization classes nested
 * inside one outer class. The flat rate scheme turns its stored category code into readable text
 * through a private lookup table. The outer class exposes the registration date directly from the
 * nested details. Nothing is cached: each derived value is recomputed from the stored strings on
 * every read.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * When decoding, customerDetails has no default, so decoding fails if it is absent; flatRateScheme
 * defaults to null, so a missing field decodes as no scheme.
 */
@Serializable
data class VatCustomerInfo(
    val customerDetails: CustomerDetails,
    val flatRateScheme: FlatRateScheme? = null
) {
    /**
     * The registration date is kept as the raw string it was decoded from; no parsing or format
     * check happens here.
     */
    @Serializable
    data class CustomerDetails(
        val effectiveRegistrationDate: String
    )

    /**
     * Both the category code and the start date stay as unparsed strings, so checking them is left
     * to whoever reads them.
     */
    @Serializable
    data class FlatRateScheme(
        val frsCategory: String,
        val startDate: String
    ) {
        /**
         * This is a getter with no backing field, so kotlinx.serialization neither writes nor
         * expects it, and it runs the lookup again on every access.
         */
        val categoryDescription: String
            get() = describeCategoryCode(frsCategory)

        companion object {
            // Matching is exact string equality on the three-character code: "009" gives "Computer
            // and IT consultancy or data processing", while "9", "09" or "056" fall through to
            // "Unknown category: 056"-style text. It never throws.
            private fun describeCategoryCode(code: String): String {
                return when (code) {
                    "001" -> "Accountancy or book-keeping"
                    "002" -> "Advertising"
                    "003" -> "Agricultural services"
                    "004" -> "Any other activity not listed elsewhere"
                    "005" -> "Architect, civil and structural engineer or surveyor"
                    "006" -> "Boarding or care of animals"
                    "007" -> "Business services not listed elsewhere"
                    "008" -> "Catering services including restaurants and takeaways"
                    "009" -> "Computer and IT consultancy or data processing"
                    "010" -> "Computer repair services"
                    "011" -> "Entertainment or journalism"
                    "012" -> "Estate agency or property management services"
                    "013" -> "Farming or agriculture not listed elsewhere"
                    "014" -> "Film, radio, television or video production"
                    "015" -> "Financial services"
                    "016" -> "Forestry or fishing"
                    "017" -> "General building or construction services"
                    "018" -> "Hairdressing or other beauty treatment services"
                    "019" -> "Hiring or renting goods"
                    "020" -> "Hotel or accommodation"
                    "021" -> "Investigation or security"
                    "022" -> "Labour-only building or construction services"
                    "023" -> "Laundry or dry-cleaning services"
                    "024" -> "Lawyer or legal services"
                    "025" -> "Library, archive, museum or other cultural activity"
                    "026" -> "Management consultancy"
                    "027" -> "Manufacturing fabricated metal products"
                    "028" -> "Manufacturing food"
                    "029" -> "Manufacturing not listed elsewhere"
                    "030" -> "Manufacturing yarn, textiles or clothing"
                    "031" -> "Membership organisation"
                    "032" -> "Mining or quarrying"
                    "033" -> "Packaging"
                    "034" -> "Photography"
                    "035" -> "Post offices"
                    "036" -> "Printing"
                    "037" -> "Publishing"
                    "038" -> "Pubs"
                    "039" -> "Real estate activity not listed elsewhere"
                    "040" -> "Repairing personal or household goods"
                    "041" -> "Repairing vehicles"
                    "042" -> "Retailing food, confectionery, tobacco, newspapers or children's clothing"
                    "043" -> "Retailing pharmaceuticals, medical goods, cosmetics or toiletries"
                    "044" -> "Retailing not listed elsewhere"
                    "045" -> "Retailing vehicles or fuel"
                    "046" -> "Secretarial services"
                    "047" -> "Social work"
                    "048" -> "Sport or recreation"
                    "049" -> "Transport or storage, including couriers, freight, removals and taxis"
                    "050" -> "Travel agency"
                    "051" -> "Veterinary medicine"
                    "052" -> "Wholesaling agricultural products"
                    "053" -> "Wholesaling food"
                    "054" -> "Wholesaling not listed elsewhere"
                    "055" -> "Dealing in waste or scrap"
                    "999" -> "Data Migrated from VMF"
                    else -> "Unknown category: $code"
                }
            }
        }
    }

    /**
     * Like categoryDescription, this getter has no backing field and so is left out of
     * serialization; it returns the nested date string unchanged.
     */
    val regDate: String
        get() = customerDetails.effectiveRegistrationDate
}
