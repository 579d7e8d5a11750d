/*
 * Shows a subscription dialog that loads the plan offers for the current tax year, shows one card
 * per offer, and runs a purchase when a card's button is pressed. All composables read and write
 * the shared state: the loaded offers, the purchase error, the polling flag and the paid flag. A
 * new plan purchase opens a checkout URL in the browser and then sets polling, which starts a loop
 * that refreshes the licence until it is confirmed or the timeout passes. Setting paid reloads the
 * offers, so the cards show the new current plan.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Result
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.norviria.PlanOffer
import uk.co.norviria.SubscriptionOffers

/**
 * With a 15-minute timeout, polling waits 5 seconds before each licence refresh, which gives about
 * 180 refresh calls at most.
 */
private val pollInterval: Duration = 5.seconds
private val pollTimeout: Duration = 15.minutes

/**
 * Divides by 100.0 so that, for example, 1999 pence formats as "£19.99".
 */
private fun formatPounds(pence: Long): String = "£%.2f".format(pence / 100.0)

@Composable
fun SubscribeDialog(
    user: AccountSession,
    onRefreshLicence: suspend () -> Boolean,
    onDismiss: () -> Unit,
) {
    // Remembered, so the tax year is computed once and stays fixed while the dialog stays in
    // composition.
    val taxYear = remember { PlanCatalog.currentTaxYear() }
    // Null means the offers are still loading; the Result holds either the offers or the load
    // failure.
    var offersResult by remember { mutableStateOf<Result<SubscriptionOffers>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var polling by remember { mutableStateOf(false) }
    // Also used as a key of the offers effect below, so a change to this flag reloads the offers.
    var paid by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val ninoCount = user.activeNinoCount
    // Used only to pick the recommended card, by matching plan id.
    val planBase = PlanCatalog.planFor(ninoCount)

    LaunchedEffect(taxYear, paid) {
        // Cleared first so the spinner shows while a reload runs, including the reload after
        // payment.
        offersResult = null
        offersResult = user.api.getSubscriptionOffers(taxYear)
    }

    if (polling) {
        // Poll the licence until the payment is confirmed or the timeout passes
        LaunchedEffect(Unit) {
            // A monotonic mark measures elapsed time without being affected by wall clock changes.
            val mark = TimeSource.Monotonic.markNow()
            while (mark.elapsedNow() < pollTimeout) {
                delay(pollInterval)
                if (onRefreshLicence()) { paid = true; break }
            }
            // Runs after a confirmed refresh and after a timeout alike, so the waiting UI always
            // ends.
            polling = false
        }
    }

    fun purchase(offer: PlanOffer) {
        // Clears any earlier purchase error before the new attempt starts.
        error = null
        scope.launch {
            // Any exception is caught here, including a failed key generation, and its message is
            // shown instead.
            runCatching {
                // A key cached on the session is reused; otherwise a new key is generated and
                // stored there for later purchases.
                val provisioningKey = user.existingProvisioningKey ?: user.api.generateProvisioningKey().key
                    .also { user.existingProvisioningKey = it }

                if (offer.isUpgrade) {
                    // An upgrade only calls the API. It opens no browser and does not start
                    // polling.
                    user.api.upgradePlan(offer.plan.planType, taxYear, provisioningKey)
                } else {
                    val result = user.api.checkout(offer.plan.planType, taxYear, provisioningKey)
                    openUrlInBrowser(result.url)
                    // Set only after checkout returns and the browser opens, so a failed checkout
                    // never starts polling.
                    polling = true
                }
            }.onFailure { error = it.message ?: "Unable to start checkout" }
        }
    }

    showAppDialog(
        title = "Subscribe to 100PcMTD",
        width = 960.dp,
        height = 560.dp,
        onDismiss = onDismiss,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            ) {
                if (polling) {
                    // Assigns the refresh result directly to paid. It does not stop the polling
                    // loop.
                    OutlinedButton(onClick = { scope.launch { paid = onRefreshLicence() } }) { Text("Check now") }
                }
                dialogButton("Close", onClick = onDismiss)
            }
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TitleLarge("Plans for tax year $taxYear")
            Text(
                "Pay once for the tax year. Every plan covers any number of self-employed, UK property and " +
                    "foreign property businesses, and unlimited VAT numbers. You have used " +
                    "$ninoCount different NI number${if (ninoCount == 1) "" else "s"} " +
                    "in the last 40 days.",
            )

            when (val result = offersResult) {
                null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> {
                    // Only one of onSuccess and onFailure runs its block, so either the cards or
                    // the load error appears.
                    result.onSuccess { offers ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            offers.offers.forEach { offer ->
                                val recommended = offer.plan.id == planBase.id
                                // Each card gets weight 1, so the cards share the row width
                                // equally. Buying is disabled while a payment is awaited.
                                PlanCard(
                                    offer = offer,
                                    isRecommended = recommended,
                                    enabled = !polling,
                                    onBuy = { purchase(offer) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    result.onFailure {
                        Text(
                            it.message ?: "Unable to load plans",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }

            // Shows purchase errors, separately from offer load failures.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            when {
                // Paid is checked first, so the confirmation message replaces the waiting message
                // once the licence is confirmed.
                paid ->
                    Text(
                        "Thank you, your payment has been received and your ${user.licenceType} plan is now active.",
                        fontWeight = FontWeight.Bold,
                    )
                polling -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        Text("Complete the payment in your browser. Waiting for payment confirmation...")
                    }
                }
                else -> Unit
            }
        }
    }
}

@Composable
private fun PlanCard(
    offer: PlanOffer,
    isRecommended: Boolean,
    enabled: Boolean,
    onBuy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val plan = offer.plan
    OutlinedCard(
        modifier = modifier,
        border = if (isRecommended) {
            // The recommended card gets a 2 dp primary-colour border instead of the default
            // outline.
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            CardDefaults.outlinedCardBorder()
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(plan.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(plan.ninosDescription, textAlign = TextAlign.Center)

            // For a discounted offer, the plan's list price is struck through and the offer's plan
            // price is shown beside it.
            if (offer.discountPercent > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(formatPounds(plan.pricePence), textDecoration = TextDecoration.LineThrough)
                    Text("${formatPounds(offer.planPricePence)} + VAT", fontSize = 18.sp)
                }
                Text(
                    "${offer.discountPercent}% off until ${DateFormatter.formatDate(PlanCatalog.discountEnd().toString())}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("${formatPounds(plan.pricePence)} + VAT", fontSize = 18.sp)
            }

            Text(
                when {
                    // The current-plan label takes precedence over the recommended label;
                    // otherwise the text is empty.
                    offer.isCurrent -> "Your current plan"
                    isRecommended -> "Recommended for you"
                    else -> ""
                },
                color = MaterialTheme.colorScheme.primary,
            )

            Button(
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && offer.isAvailable,
            ) {
                Text(
                    when {
                        !offer.isAvailable -> "Covered"
                        // The upgrade label shows the offer price without VAT.
                        offer.isUpgrade -> "Upgrade ${formatPounds(offer.pricePence)}"
                        else -> "Buy"
                    },
                )
            }

            if (offer.isAvailable) {
                // Adds VAT to the offer price, so, for example, 5000 pence plus 1000 pence VAT
                // shows "£60.00 inc. VAT".
                Text("${formatPounds(offer.pricePence + offer.vatPence)} inc. VAT", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
