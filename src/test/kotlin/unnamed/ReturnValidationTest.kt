/*
 * Checks that validateNetGainAndLoss returns a message when both a gain and a loss are given, even
 * when the gain is zero, and none otherwise, and that ReportingBasis.fromValue maps an unknown or
 * null value to STANDARD.
 */
package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ReturnValidationTest {
    @Test
    fun netGainAndNetLossAreExclusive() {
        assertNotNull(validateNetGainAndLoss(0.0, 10.0))
        assertNull(validateNetGainAndLoss(100.0, null))
        assertNull(validateNetGainAndLoss(null, null))
    }

    @Test
    fun reportingBasisFallsBackToStandard() {
        assertEquals(ReportingBasis.CALENDAR, ReportingBasis.fromValue("calendar"))
        assertEquals(ReportingBasis.STANDARD, ReportingBasis.fromValue("quarterly"))
        assertEquals(ReportingBasis.STANDARD, ReportingBasis.fromValue(null))
    }
}
