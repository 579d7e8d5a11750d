package unnamed

import uk.co.norviria.pcmtd.data.CodingOutStatus
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

/**
 * Holds the tax year together with the loaded coding out status and underpayments results.
 */
data class CodingOutState(
    val taxYear: String,
    val status: Result<CodingOutStatus?>,
    val underpayments: Result<CodingOutUnderpayments?>
)
