/*
 * Suspend lambda that asks the session's API to check out the offer's plan with the given
 * reference. On success it opens the returned URL in a browser and raises the polling flag. On
 * failure it stores the error message.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.CheckoutRequest
import uk.co.norviria.PlanOffer

internal class CheckoutLambda(
    private val session: AccountSession,
    private val offer: PlanOffer,
    private val reference: String,
    private val paid: MutableState<Boolean>,
    private val polling: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = CheckoutRequest(offer.plan.id, reference)
        session.api.checkout(request)
            .onSuccess { checkoutUrl ->
                openUrlInBrowser(checkoutUrl)
                // Payment is reset to not yet confirmed before polling is switched on, and both
                // happen only after the browser has been asked to open the URL.
                paid.value = false
                polling.value = true
            }
            .onFailure { errorMessage.value = it.message }
    }
}
