/*
 * Lays out a foreign-property business screen as a top-centred column capped at 1200dp, with a
 * title card above one of two tabs chosen by viewMode. The caller holds all the state and handles
 * every callback. This panel only works out error messages and an obligation flag from the lists
 * it is given. viewMode 0 shows the submissions tab (obligations plus annual allowances), and any
 * other value shows the adjustments tab (end-of-year panel).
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
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail
import uk.co.norviria.pcmtd.data.IEReturnDetail

@Composable
fun ForeignPropertyTabPanel(viewMode: Int,
                            businessDetailEx: BusinessDetailExtended?,
                            taxYear: String,
                            ieReturnDetails: List<IEReturnDetail>,
                            fpDetails: List<ForeignPropertyDetail>,
                            fpAnnualAllowAndAdjust: PropertyAllowances?,
                            lossesAndClaims: LossesAndClaimsData?,
                            bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
                            onSelectViewMode: (Int)->Unit,
                            onManagePropertyDetails: ()->Unit,
                            onMakeQuartersChoice: (()->Unit)?,
                            onShowBusinessDetail: ()->Unit,
                            onPrepareSubmission: (IEReturnDetail)-> Unit,
                            onSelectAllowAndAdjust: ()->Unit,
                            onTriggerAdjustableSummary: ()-> Unit,
                            onCreateLossAndClaim: ()-> Unit,
                            onSelectBSAdjustableSummary: (AdjustableSummaries.AdjustableSummary)->Unit,
                            onChangeAccountingType: (String)->Unit ){

    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.widthIn(max = 1200.dp)){
            // An empty property list gives this message, which only the obligations panel
            // receives.
            val err1 = if (fpDetails.size == 0) "No properties have been added yet" else null
            // Tab changes go back to the caller through onSelectViewMode, and the panel then
            // recomposes with the new viewMode.
            BusinessTitleCard(viewMode, "Foreign Property", businessDetailEx,
                onSelectViewMode = onSelectViewMode, onShowBusinessDetail, onManagePropertyDetails)

            Column(modifier = Modifier.widthIn(max=1200.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.Start) {

                // Only 0 counts as the submissions tab, so an unexpected value falls through to
                // the adjustments tab.
                if (viewMode == 0) {  //Submissions tab
                    IEObligationsPanel(ieReturnDetails, businessDetailEx?.businessDetail, onMakeQuartersChoice,
                        onPrepareSubmission = onPrepareSubmission, err1)

                    //************************** Allowances and Adjustments Panel ***************************
                    val err2 = if (fpDetails.size == 0) "No properties have been added yet"
                    else if (fpAnnualAllowAndAdjust == null) null
                    else {
                        // Checks are made in this order: no properties comes first, and missing
                        // allowances (null) give no message because the panel is told through its
                        // second argument.
                        val fpAnnualProperties = fpAnnualAllowAndAdjust.getForeignProperties()
                        // One matching id is enough. For example, detail ids A and B against
                        // annual ids B and C give null, while annual ids C alone give the mismatch
                        // message.
                        if (fpDetails.any { d -> fpAnnualProperties.any { it.getPropertyId() == d.propertyId } })
                             null
                        else "No Foreign Property Annual Allowances found that match your named property names"
                    }
                    AnnualAllowAndAdjustPanel(taxYear, fpAnnualAllowAndAdjust != null,
                        onSelectAllowAndAdjust, invalidReason = err2)

                } else {//Adjustments tab
                    // Only the last entry of the list counts, so the result depends on the order
                    // the caller supplies. An empty list gives null and so false.
                    val lastIeSubmission = ieReturnDetails.lastOrNull()
                    val hasObligation = lastIeSubmission?.isFulfilled() ?: false

                    // periods-of-account and string callbacks are no-ops here
                    EndOfYearPanel(businessDetailEx, lossesAndClaims, bsaSummaries, hasObligation,
                        onChangeAccountingType , { }, { },
                        onCreateLossAndClaim, onTriggerAdjustableSummary, onSelectBSAdjustableSummary)
                }
            }
        }
    }
}
