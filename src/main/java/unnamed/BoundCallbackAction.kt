/*
 * Binds one summary to a click handler so it can run as a no-argument action.
 */
package unnamed

internal class BoundCallbackAction(private val onClick: (AdjustableSummaries.AdjustableSummary) -> Unit, private val summary: AdjustableSummaries.AdjustableSummary) : Function0<Unit> {
    fun invokeCallback() = onClick(summary)

    override operator fun invoke() = invokeCallback()
}
