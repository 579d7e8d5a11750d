package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant

@Composable
private fun AccountInfoContent(
    jq: AccountSession,
    jg: ActiveAccount?,
    onManageSubClick: () -> Unit,
    onSubscribeClick: () -> Unit,
    cs: ColumnScope
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TabsComposables.TitleLarge("100PcMTD User Account")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${jq.clientId}  (${jq.email})", fontSize = 18.sp)
            Button(onClick = onSubscribeClick, modifier = Modifier.widthIn(min = 180.dp)) {
                Text(
                    "Subscribe"
                )
            }
        }
        // Read once so the status text and the button label agree on licensing.
        val k = jq.isLicensed
        val statusText = when {
            // A non-blank nino takes priority over vrn. With no active account, or both blank, the
            // status text is empty.
            jg?.nino?.isNotBlank() == true -> when {
                // creation time is in epoch seconds; accounts created before the cutoff are early adopters
                k && jq.user.creationTime < Instant.parse("2026-04-05T00:00:00Z").toEpochMilliseconds() / 1000 ->
                    "Free Early Adopter plan for ${jq.taxYear}"
                // This branch is reached only when the early adopter check fails, so early
                // adopters never see their licence type here.
                k && jq.taxYear.isNotBlank() -> "${jq.licenceType} plan for ${jq.taxYear}"
                // A licensed account with a blank tax year shows the licence type alone.
                k -> "${jq.licenceType} plan"
                else -> "Free Trial for Quarters 1, 2 and 3"
            }
            jg?.vrn?.isNotBlank() == true -> "Free forever for VAT reporting :-)"
            else -> ""
        }
        // Limited to one line with an ellipsis so a long plan name stays on a single row.
        Text(
            statusText,
            modifier = Modifier.weight(1f),
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Button(onClick = onManageSubClick, modifier = Modifier.widthIn(min = 180.dp)) {
            // Unlicensed users see "Subscribe" struck through, followed by a bold " / Upgrade",
            // inside the same button.
            if (k) {
                Text("Manage Subscription")
            } else {
                Text("Subscribe", textDecoration = TextDecoration.LineThrough)
                Text(" / Upgrade", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun AccountDialogCard(
    jq: AccountSession,
    jg: ActiveAccount?,
    onManageSubClick: () -> Unit,
    onSubscribeClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(4.dp)) {
        // The card's own ColumnScope is passed on as cs.
        AccountInfoContent(jq, jg, onManageSubClick, onSubscribeClick, this)
    }
}

/**
 * Delegates unchanged to subscriptionMessage.
 */
fun buildSubscriptionLabel(jk: LicenceStatus, jq: AccountSession, s: String) =
    subscriptionMessage(jk, jq, s)

fun openPanel(state: MutableState<Boolean>, z: Boolean) {
    setPickerShown(state, z)
}

fun toggleAccount(state: MutableState<Boolean>, z: Boolean) {
    writeFlag(state, z)
}

fun readPlanState(state: State<InvitationService.ActionChoice>) =
    readLoadingState(state)
