/*
 * Derives VAT filing status from a serializable snapshot of obligations: whether an open period
 * has ended, whether one falls due soon, and which two to display. Missing obligations or
 * unparseable dates count as false.
 */
package uk.co.norviria.pcmtd.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.Serializable

import unnamed.DateFormatter.Companion.toEpochTime
import unnamed.DateFormatter.Companion.toInstantOrNull

@Serializable
data class VatAccountState (
    val vatObs : VatObligations? = null
){
    // True when an open obligation has a period end in the past
    val readyToFile : Boolean
        get() {
            val now = Clock.System.now()
            return vatObs?.obligations?.let { obligs ->
                obligs.any { o ->
                    o.end.toInstantOrNull()?.let{ end ->
                        o.open && end < now
                    }?:false
                }
            } ?: false
        }
    fun dueInDays(days: Int) : Boolean {
        val now = Clock.System.now()
        // Overdue obligations also pass, since a due instant before now is also before the limit,
        // so zero days checks for overdue only.
        val limit = now + days.toDuration(DurationUnit.DAYS)
        return vatObs?.obligations?.any {
            it.open && it.due.toInstantOrNull()?.let{ due ->
                due < limit }?:false
        } ?: false
    }
    // Latest fulfilled obligation followed by the earliest open one
    val obligationsToShow : List<VatObligations.VatObligation?>
        get() = buildList {
            vatObs?.obligations?.let { vo ->
                add(vo.filter{it.fulfilled}.maxByOrNull { it.end.toEpochTime()})
                // With obligations present the list holds exactly two entries, either null when
                // nothing matches; it is empty when obligations are null.
                add(vo.filter{it.open}.minByOrNull { it.end.toEpochTime()})
            }
        }

}
