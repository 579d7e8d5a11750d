package unnamed

/**
 * Holds the tax year together with the loaded coding out status and underpayments results.
 */
data class CodingOutState(
    val taxYear: String,
    val status: Result<Any>,
    val underpayments: Result<Any>
)
