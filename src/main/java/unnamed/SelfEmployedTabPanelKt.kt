/*
 * Builds the self-employment tab as a centred column capped at 1200dp, with the business title
 * card on top and, below it, either the obligations and annual allowances panels or the
 * end-of-year panel, chosen by viewMode. The function holds no state of its own. Each value and
 * callback is handed straight down to the child panels. Switching views therefore depends on the
 * caller handling onSelectViewMode and recomposing with the new mode.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

/**
 * All callbacks are only forwarded. onMakeQuartersChoice is nullable and reaches the obligations
 * panel unchanged.
 */
@Composable
fun SelfEmployedTabPanel(
    viewMode: Int,
    businessDetailEx: BusinessDetailExtended?,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    seAnnualAllowAndAdjust: AnnualAllowAndAdjust?,
    lossesAndClaims: LossesAndClaimsData?,
    bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
    onSelectViewMode: (Int) -> Unit,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onCreateLossAndClaim: () -> Unit,
    onSelectBSAdjustableSummary: (AdjustableSummaries.AdjustableSummary) -> Unit,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (periodsOfAccount: PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (accountingPeriodTaxYear: String) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter) {
        // The width cap stops panels stretching on wide windows, and the Box's TopCenter alignment
        // centres the capped column.
        Column(Modifier.widthIn(max = 1200.dp)
        ) {
            BusinessTitleCard(
                viewMode, "Self-Employment", businessDetailEx,
                onSelectViewMode, onShowBusinessDetail
            )
            // fillMaxHeight with SpaceEvenly spreads the panels over the height left below the
            // title card.
            Column (
                Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
            ) {
                // view mode 0 shows the obligations and allowances panels, any other the end-of-year panel
                if (viewMode == 0) {
                    // The business detail is null whenever businessDetailEx is null, so the panel
                    // must accept a missing business.
                    IEObligationsPanel(
                        ieReturnDetails,
                        businessDetailEx?.businessDetail,
                        onMakeQuartersChoice,
                        onPrepareSubmission
                    )
                    // The panel receives only a flag for whether allowances data exists, not the
                    // data itself.
                    AnnualAllowAndAdjustPanel(
                        taxYear,
                        seAnnualAllowAndAdjust != null,
                        onSelectAllowAndAdjust
                    )
                } else {
                    // Only the last return detail counts. With an empty list, detail is null and
                    // the flag passed below falls back to false.
                    val detail = ieReturnDetails.lastOrNull()
                    EndOfYearPanel(
                        businessDetailEx,
                        lossesAndClaims,
                        bsaSummaries,
                        detail?.isFulfilled() ?: false,
                        onChangeAccountingType,
                        onChangePeriodsOfAccount,
                        onChangeLateAcDateRule,
                        onCreateLossAndClaim,
                        onTriggerAdjustableSummary,
                        onSelectBSAdjustableSummary
                    )
                }
            }
        }
    }
}
