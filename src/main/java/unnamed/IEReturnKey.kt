/*
 * Value key pairing a business id with a quarter number.
 */
package unnamed

data class IEReturnKey(
        val businessId: String,
        val quarter: Int
)
