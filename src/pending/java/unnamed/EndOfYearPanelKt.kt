package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

@Composable
fun EndOfYearPanel(
    businessDetailEx: BusinessDetailExtended?,
    lossesAndClaims: LossesAndClaimsData?,
    bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
    allQuartersComplete: Boolean,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (String) -> Unit,
    onCreateLossClaim: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (AdjustableSummaries.AdjustableSummary) -> Unit
) {
    BusinessDetailsCard(
        businessDetailEx,
        onChangeAccountingType,
        onChangePeriodsOfAccount,
        onChangeLateAcDateRule
    )
    lossesAndClaimsCard(lossesAndClaims, allQuartersComplete, onCreateLossClaim)
    bsaSummaryCard(bsaSummaries, allQuartersComplete, onTriggerAdjustableSummary, onSelectBSAS)
}

@Composable
fun BusinessDetailsCard(
    businessDetailEx: BusinessDetailExtended?,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRuleAction: (String) -> Unit
) {
    // Created before the null check, so the three dialog flags are remembered on every pass,
    // whether or not details are present.
    val accountingTypeDialogShown = remember { mutableStateOf(false) }
    val periodsDialogShown = remember { mutableStateOf(false) }
    val ruleDialogShown = remember { mutableStateOf(false) }
    if (businessDetailEx == null) {
        TitleLarge("Business Details not available to supporting agents")
        return
    }

    // This is an exact, case-sensitive match. Any other business type counts as not self-employed.
    val isSelfEmployed =
        businessDetailEx.businessDetail.typeOfBusiness == "self-employment"
    val periodsText =
        when (val p = businessDetailEx.periodsOfAccount) {
            null -> "Not set"
            else -> {
                // A null or false flag both read "No".
                if (p.periodsOfAccount == true) {
                    // A null date list counts as zero, which falls to the plural branch and reads
                    // "Yes (0 periods)". Two dates read "Yes (2 periods)".
                    when (p.periodsOfAccountDates?.size ?: 0) {
                        1 -> {
                            val d = p.periodsOfAccountDates?.firstOrNull()
                            // The single entry can only be null here if the list itself holds a
                            // null.
                            if (d != null)
                                "Yes (${DateFormatter.formatDateRange(d.startDate, d.endDate)})"
                            else "???"
                        }

                        else -> "Yes (${p.periodsOfAccountDates?.size ?: 0} periods)"
                    }
                } else "No"
            }
        }
    val ruleText =
        when (val r = businessDetailEx.lateAccountingDateRule) {
            null -> "Not set"
            else -> when {
                // Disapply is tested first, so a rule that is both disapplied and eligible shows
                // "Disapplied".
                r.disapply == true -> "Disapplied"
                r.eligible == true -> {
                    // With no election year the label is just "Eligible". With one it reads
                    // "Eligible from " followed by that year.
                    val from = r.taxYearOfElection?.let { " from $it" } ?: ""
                    "Eligible$from"
                }

                else -> "Not eligible"
            }
        }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {

        businessDetailsCardContent(
            businessDetailEx,
            accountingTypeDialogShown,
            isSelfEmployed,
            periodsText,
            periodsDialogShown,
            ruleText,
            ruleDialogShown,
            this
        )
    }

    // Each confirm forwards the value first, then closes its dialog.
    if (accountingTypeDialogShown.value) {
        AmendAccountingTypeDialog(
            text = businessDetailEx.accountingType,
            onConfirm = { text ->
                onChangeAccountingType(text)
                accountingTypeDialogShown.value = false
            },
            onDismiss = { accountingTypeDialogShown.value = false }
        )
    }
    if (periodsDialogShown.value) {
        amendPeriodsOfAccountDialog(
            initialValue = businessDetailEx.periodsOfAccount,
            onConfirm = { periods ->
                onChangePeriodsOfAccount(periods)
                periodsDialogShown.value = false
            },
            onDismiss = { periodsDialogShown.value = false }
        )
    }
    if (ruleDialogShown.value) {
        // Unlike the other two dialogs, this one is given no current value to start from.
        amendLateAcDateRuleDialog(
            onConfirm = { text ->
                onChangeLateAcDateRuleAction(text)
                ruleDialogShown.value = false
            },
            onDismiss = { ruleDialogShown.value = false }
        )
    }
}
