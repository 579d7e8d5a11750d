/*
 * Shows an income tax tab that displays a spinner until tax calculations arrive, the account is a
 * supporting one, or a 20 second timeout passes. After that it lays out a tax liability
 * adjustments panel above two cards, one for in-year calculations and one for final calculations.
 * Its state comes from AppModel flows collected as Compose state, and user actions on the panel
 * and cards are passed to AppModel methods. Each dialog is composed only while its collected value
 * is non-null, and each dismiss callback calls an AppModel method. A separate composable draws a
 * bold header row for final obligation tables.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.TaxCalculations
import uk.co.norviria.pcmtd.ui.FinalObligationsCard
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Each recomposition reads the latest values of the four collected flows, so a change in any of
 * them redraws the panel. Callbacks passed down are wrapped in remember, so children get the same
 * lambda instance for as long as the keys stay unchanged.
 */
@Composable
fun IncomeTaxTabPanel(
    appModel: AppModel,
    activeAccount: ActiveAccount,
    taxCalculations: TaxCalculations?,
    finalObligation: FinalDeclarationObligation?,
    onSelectFinalObligation: (FinalDeclarationObligation) -> Unit
) {
    // Set once the loading timeout has passed; the spinner then gives way to the content
    var isLoading by remember { mutableStateOf(false) }

    // Collect the current tax liability adjustment shown in the panel subtitle
    val hmrcAssistDialog by appModel.taxLiabilityAdjustment().collectAsState()

    // Collect current viewing tax liability adjustments popup
    val adjustmentsPopup by appModel.taxLiabilityAdjustmentsDialog().collectAsState()

    val incomeTaxPopup by appModel.calculationDialog().collectAsState()
    val hmrcAssistPopup by appModel.hmrcAssistData().collectAsState()

    // After 20 seconds stop waiting for the tax data
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this coroutine once when the panel enters composition and
        // cancels it when the panel leaves, so the timer starts again whenever the panel re-enters
        // composition.
        delay(20_000.milliseconds) // 20 seconds

        isLoading = true
    }

    // A supporting account skips the wait even when there are no calculations, and in that case
    // both cards receive empty lists.
    val isCalculationReady = (taxCalculations != null) || activeAccount.isSupporting

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The spinner shows only while data is missing and the timeout has not passed. After
            // the timeout the content is shown with whatever calculations exist, possibly none.
            if (!isCalculationReady && !isLoading) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(64.dp))
                    Spacer(Modifier.height(16.dp))
                    Text("Loading Tax data...", fontSize = 18.sp)
                }
            } else {
                // Row limited to a maximum width of 1200dp
                Row(
                    modifier = Modifier
                        .widthIn(max = 1200.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        run {
                            // A missing adjustment and a null submittedOnDisplay both give an
                            // empty subtitle, and "$it" uses the value's toString.
                            val gg = hmrcAssistDialog?.submittedOnDisplay
                            val subtitle: String = (gg?.let { "$it" } ?: "")
                            TaxLiabilityAdjustmentsPanel(
                                subtitle,
                                onSelectTLA = remember(appModel) {
                                    // remember(appModel) keeps this callback object across
                                    // recompositions until appModel changes.
                                    fun() { appModel.enableTaxLiabilityCallback() }
                                }
                            )
                        }

                        // A null TaxCalculations or a null list becomes an empty list, so the
                        // grouping below yields an empty map.
                        val safeCalculations = taxCalculations?.calculations.orEmpty()
                        val splitMap: Map<Boolean, List<TaxCalculations.Calculation>> =
                            safeCalculations.groupBy { calc ->
                                calc.calculationType == "in-year"
                            }
                        // groupBy adds a key only when some calculation falls into that group,
                        // hence the fallbacks. Any calculationType other than exactly "in-year",
                        // including null, lands in the final list.
                        val inYearCalcs: List<TaxCalculations.Calculation> = splitMap[true] ?: emptyList()
                        val finalCalcs: List<TaxCalculations.Calculation> = splitMap[false] ?: emptyList()

                        // Share the column height between in-year and final calculations
                        val totalCalcs = taxCalculations?.calculations?.size ?: 0
                        // For example, 3 in-year out of 4 calculations gives 0.75, so the boxes
                        // get weights 1.75 and 1.25, about 58% and 42% of the height. With no
                        // calculations both boxes get 1.5 and split the height evenly.
                        val inYearWeight = if (totalCalcs > 0) {
                            inYearCalcs.size.toFloat() / totalCalcs.toFloat()
                        } else 0.5f
                        val finalObligWeight = 1f - inYearWeight
                        // Adding 1 to each share keeps both weights between 1 and 2, so neither
                        // card drops below a third of the column height, even when its list is
                        // empty.
                        Box(modifier = Modifier.weight(1f + inYearWeight), contentAlignment = Alignment.TopStart) {
                            TaxCalculationsCard(
                                activeAccount = activeAccount,
                                isTestMode = appModel.testMode(),
                                taxCalculations = inYearCalcs,
                                onTriggerTaxCalculation = remember(appModel, activeAccount) {
                                    { category: String ->
                                        appModel.showActiveCalculation(activeAccount, category)
                                    }
                                },
                                onSelectTaxCalculation = remember(appModel) {
                                    { calc: TaxCalculations.Calculation ->
                                        appModel.enableCalculationDialog(calc)
                                    }
                                },
                                onGetHMRCAssist = remember(appModel) {
                                    { calc: TaxCalculations.Calculation ->
                                        appModel.enableHmrcAssistDialog(calc)
                                    }
                                }
                            )
                        }
                        // The final card gets the remaining calculations and finalObligation,
                        // which may be null. Its tailor-return action goes straight to the
                        // caller's onSelectFinalObligation.
                        Box(modifier = Modifier.weight(1f+finalObligWeight), contentAlignment = Alignment.TopStart) {
                            FinalObligationsCard(
                                obligation = finalObligation,
                                finalCalculations = finalCalcs,
                                onSelectTaxCalculation = remember(appModel) {
                                    fun(calc: TaxCalculations.Calculation) {
                                        appModel.enableCalculationDialog(calc)
                                    }
                                },
                                onGetHMRCAssist = remember(appModel) {
                                    fun(calc: TaxCalculations.Calculation) {
                                        appModel.enableHmrcAssistDialog(calc)
                                    }
                                },
                                onTailorReturn = onSelectFinalObligation
                            )
                        }
                    }
                }
            }
        // The dialog checks sit inside the same Box after the main content, so more than one
        // dialog can be composed at once if several flows are non-null.
        if (adjustmentsPopup != null) {
            // A by-delegated value cannot be smart cast, so it is copied to a plain val and
            // checked again before use.
            val sub = adjustmentsPopup
            // Until submitFlow emits, the dialog sees a Pending state built with the current test
            // mode flag.
            val submissionState by appModel.submitFlow.collectAsState(SubmissionProgress.Pending(appModel.testMode()))
                if (sub != null) {
                    // The submit callback is also keyed on sub, so a new adjustments model gets a
                    // fresh callback that carries it along with the payload the dialog selects.
                    TaxLiabilityAdjustmentsDialog(
                        activeAccount = activeAccount,
                        tlaDataModel = sub,
                        submissionProgress = submissionState,
                        onPrint = remember(appModel) {
                            { pages -> PrintUtil.submitPrintRequest(pages) }
                        },
                        onSubmit = remember(appModel, activeAccount, sub) {
                            { selectedPayload ->
                                appModel.enableSubmitTaxLiabilityCallback(activeAccount, sub, selectedPayload)
                            }
                        },
                        onDismiss = remember(appModel) {
                            fun() { appModel.disableTaxLiabilityCallback() }
                        }
                    )
                }
            }

            // Show the tax calculation dialog for the selected calculation if available
            val selectedCalculation = incomeTaxPopup
            // The same copy-then-check pattern lets the delegated calculation value be smart cast.
            if (selectedCalculation != null) {

                // This is a second, separate collection of submitFlow with the same Pending
                // default.
                val uiState by appModel.submitFlow.collectAsState(SubmissionProgress.Pending(appModel.testMode()))

                TaxCalculationDialog(
                    activeAccount = activeAccount,
                    isTestMode = appModel.testMode(),
                    obligation = finalObligation,
                    submissionProgress = uiState,
                    individualTaxCalculation = selectedCalculation,
                    onConfirmDeclaration = remember(appModel, activeAccount) {
                        fun(inputName: String, confirmName: String) {
                            // The tax year comes from the calculation the dialog was opened for,
                            // passed together with the two names entered in the dialog.
                            appModel.onConfirmDeclaration(activeAccount, selectedCalculation.metadata.taxYear, inputName, confirmName)
                        }
                    },
                    onPrint = remember(appModel) {
                        { pages -> PrintUtil.submitPrintRequest(pages) }
                    },
                    onDismiss = remember(appModel) {
                        fun () {
                            // Dismissing calls disableCalculationDialog on the model.
                            appModel.disableCalculationDialog()
                        }
                    }
                )
            }
        // Here the delegated value is not copied, so it is read again with !! after the null
        // check, and dismissing calls disableActiveCalculation.
        if (hmrcAssistPopup != null) {
            HMRCAssistDialog(
                activeAccount = activeAccount,
                calcAssist = hmrcAssistPopup!!,
                onPrint = remember(appModel) {
                    { pages -> PrintUtil.submitPrintRequest(pages) }
                },
                onDismiss = remember(appModel) {
                    { appModel.disableActiveCalculation() }
                }
            )
        }
    }
}

/**
 * Draws a bold header in which three columns of weight 0.2 each share equally the width left after
 * a fixed 200dp Action column.
 */
@Composable
fun FinalObligationsTitleRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Text("Tax Year", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Due by", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        // The Action label is centred within its fixed 200dp width.
        Text(
            "Action",
            modifier = Modifier.width(200.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
