/*
 * Builds a CisDeductionsComparison only when both results are present and otherwise returns null.
 */
package unnamed

class ResultPairLambdaAlt {
    suspend inline fun invokeWith(left: Result<CisDeductions>?, right: Result<CisDeductions>?): CisDeductionsComparison? = if (left != null && right != null) CisDeductionsComparison(
        left, right
    ) else null
}
