/*
 * Returns the given business data unchanged; the tax year is ignored.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessData

class BusinessDataPassThrough2 {
    @Suppress("UNUSED_PARAMETER")
    suspend fun runPassThrough(value: BusinessData, taxYear: String) = value
}
