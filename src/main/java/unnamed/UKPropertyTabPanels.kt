/*
 * Lays out the UK property tab as a title card above one of two panel groups, chosen by viewMode.
 * Mode 0 shows the obligations list and the annual allowances entry point, and any other value
 * shows the end-of-year panel. All data arrives as parameters and every user action leaves through
 * a callback, so the caller owns the view mode, the loaded data and what happens on each action.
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

@Composable
fun UkPropertyTabPanel(
    viewMode: Int,
    businessDetailEx: BusinessDetailExtended?,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    ukpAnnualAllowAndAdjust: UkPropertyAnnualData?,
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
    onChangeAccountingType: (String) -> Unit
) {

    // The outer Box pins the content to the top centre, and the 1200 dp cap keeps it from
    // stretching across wide screens.
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 1200.dp)) {
            BusinessTitleCard(
                viewMode,
                headerBusinessName = "UK Property",
                businessDetailEx,
                onSelectViewMode,
                onShowBusinessDetail
            )

            Column(
                Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // Only 0 selects the in-year view, and every other value, not just 1, falls
                // through to the end-of-year branch.
                if (viewMode == 0) {
                    IEObligationsPanel(
                        ieReturnDetails,
                        businessDetail = businessDetailEx?.businessDetail,
                        onMakeQuartersChoice,
                        onPrepareSubmission
                    )

                    // Only whether annual data exists is passed down, so a null
                    // ukpAnnualAllowAndAdjust gives false.
                    AnnualAllowAndAdjustPanel(
                        taxYear,
                        ukpAnnualAllowAndAdjust != null,
                        onSelectAllowAndAdjust
                    )
                } else {
                    // Readiness depends on the last entry alone: with three returns where only the
                    // last is fulfilled, eopsFulfilled is true, and an empty list gives null and
                    // so false.
                    val lastIeReturnDetails = ieReturnDetails.lastOrNull()
                    val eopsFulfilled = lastIeReturnDetails?.isFulfilled() ?: false

                    EndOfYearPanel(
                        businessDetailEx,
                        lossesAndClaims,
                        bsaSummaries,
                        eopsFulfilled,
                        onChangeAccountingType = onChangeAccountingType,
                        onChangePeriodsOfAccount = {},
                        onChangeLateAcDateRule = {},
                        onCreateLossAndClaim,
                        onTriggerAdjustableSummary,
                        onSelectBSAdjustableSummary
                    )
                }
            }
        }
    }
}
