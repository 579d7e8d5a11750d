/*
 * Compares TaxCalculations.Calculation values by converting each calculationTimestamp to
 * milliseconds with DateFormatter.toMillis.
 */
package unnamed

import uk.co.norviria.pcmtd.data.TaxCalculations

//
// Orders calculations by their calculation timestamp, latest first.
//
class CalculationTimestampComparator : Comparator<TaxCalculations.Calculation> {

    override fun compare(calc1: TaxCalculations.Calculation, calc2: TaxCalculations.Calculation): Int {
        val timestamp2 = DateFormatter.toMillis(calc2.calculationTimestamp)
        val timestamp1 = DateFormatter.toMillis(calc1.calculationTimestamp)

        // Arguments are swapped to reverse the ascending order; equal times give zero.
        return compareValues(timestamp2, timestamp1)
    }
}
