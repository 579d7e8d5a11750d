/*
 * Wraps two charitable giving results in a comparison, or returns null if either one is null.
 */
package unnamed

class ResultPairLambda {
    suspend inline fun invokeWith(left: Result<CharitableGivingData>?, right: Result<CharitableGivingData>?): CharitableGivingComparison? = if (left != null && right != null) CharitableGivingComparison(
        left, right
    ) else null
}
