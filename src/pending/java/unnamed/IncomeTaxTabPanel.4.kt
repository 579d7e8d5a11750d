/*
 * Renders the income tax tab: it asks a view model for the signed-in person's stored tax
 * calculations and final declaration obligations, then lays them out as cards and simple tables.
 * The top-level composable reloads whenever the account's nino or the refresh signal changes. It
 * then picks one of four screens in order: a sign-in prompt, a first-load spinner, an error with
 * retry, or the list. User actions leave through callbacks: creating a calculation receives a year
 * end or an obligation end date, opening details receives a calculation, and deletes go straight
 * to the view model. The only UI-owned state is whether the summary card is expanded, and
 * rememberSaveable keeps it across recreation.
 */
package unnamed

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.TaxCalculations

/**
 * Chooses what the tab shows from the account and the view model's state. The when branches are
 * checked top to bottom, so a missing account always wins. A reload over existing data keeps the
 * list visible and reports progress through the header card's isRefreshing flag instead of a
 * full-screen spinner.
 */
@Composable
fun IncomeTaxTabPanel(
    modifier: Modifier = Modifier,
    refreshSignal: Long,
    activeAccount: ActiveAccount?,
    onRequestLogin: () -> Unit,
    onOpenCreateCalculation: (selectedYearEnd: String?) -> Unit,
    onOpenCalculationDetails: (calculation: TaxCalculations.Calculation) -> Unit,
) {
    // The view model comes from the composition's ViewModelStoreOwner through its Factory, so the
    // same instance survives recompositions and configuration changes of this panel.
    val viewModel: IncomeTaxTabViewModel = viewModel(factory = IncomeTaxTabViewModel.Factory)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // reading value makes this composable recompose on every new state.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle().value
    // The flag lives here rather than in the card so that rememberSaveable can keep it across
    // configuration changes; the card only receives a plain Boolean.
    val taxSummaryExpanded = rememberSaveable { mutableStateOf(false) }

    // Restarts on any change of nino or refreshSignal, so a new refreshSignal value for the same
    // account reloads with forceRefresh. A null account still triggers a load call, with nino =
    // null.
    LaunchedEffect(activeAccount?.nino, refreshSignal) {
        viewModel.load(nino = activeAccount?.nino, forceRefresh = true)
    }

    Scaffold(modifier = modifier.fillMaxSize()) { innerPadding ->
        when {
            // Because this branch catches null, the compiler smart-casts activeAccount to non-null
            // in every later branch, which is why those branches read nino and taxYear without
            // checks.
            activeAccount == null -> SessionState(
                title = "Sign in to view your tax calculations and obligation details.",
                modifier = Modifier.padding(innerPadding),
                actionLabel = "Sign In",
                onActionClick = onRequestLogin,
            )

            // The spinner shows only on a cold load: if either list already has entries, the error
            // or list branch is used even while isLoading is true.
            uiState.isLoading && uiState.calculations.isEmpty() && uiState.finalDeclarationObligations.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            }

            // This check sits after the loading check, so an error set during a cold load stays
            // hidden until isLoading turns false. Once shown, the error replaces the whole list
            // even when cached data exists.
            uiState.errorMessage != null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            ) {
                Text(
                    text = uiState.errorMessage,
                    modifier = Modifier.padding(24.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Retry calls load without the forceRefresh argument, unlike the effect above, so
                // it runs with whatever default load declares.
                FilledTonalButton(onClick = { viewModel.load(activeAccount.nino) }) {
                    Text("Retry")
                }
            }

            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    // The create button passes the account's tax year as the selected year end.
                    TaxCalculationsHeaderCard(
                        taxYear = activeAccount.taxYear,
                        calculationCount = uiState.calculations.size,
                        isRefreshing = uiState.isRefreshing,
                        onCreateClick = { onOpenCreateCalculation(activeAccount.taxYear) },
                    )
                }

                item {
                    // The card receives every calculation, so its totals cover the whole list
                    // rather than a single obligation.
                    TaxCalculationsCard(
                        activeAccount = activeAccount,
                        taxSummaryExpanded = taxSummaryExpanded.value,
                        calculations = uiState.calculations,
                        onToggleSummary = { setExpanded(taxSummaryExpanded, it) },
                        onOpenCalculationDetails = onOpenCalculationDetails,
                        onDeleteCalculation = viewModel::deleteCalculation,
                    )
                }

                // The empty card appears only when both lists are empty. If obligations exist but
                // calculations do not, obligation cards are shown instead.
                if (uiState.calculations.isEmpty() && uiState.finalDeclarationObligations.isEmpty()) {
                    item {
                        EmptyStateCard(
                            title = "No Calculations Found",
                            body = "Your phone does not have any stored HMRC calculations yet.",
                        )
                    }
                } else {
                    // Each key joins the source obligation's period key and period end with a bar,
                    // so rows keep their identity across reloads; a missing source obligation
                    // contributes empty strings to both halves. Each obligation card also gets the
                    // full calculations list, and its Calculate button passes the obligation's
                    // period end as the year end.
                    items(uiState.finalDeclarationObligations, key = { obligation ->
                        "${obligation.sourceObligation?.periodKey.orEmpty()}|${obligation.sourceObligation?.periodTo.orEmpty()}"
                    }) { obligation ->
                        FinalObligationsCard(
                            obligation = obligation,
                            calculations = uiState.calculations,
                            onCalculate = { onOpenCreateCalculation(it.sourceObligation?.periodTo) },
                            onOpenCalculationDetails = onOpenCalculationDetails,
                            onDeleteCalculation = viewModel::deleteCalculation,
                        )
                    }

                    // The calculations are then listed again as separate cards, keyed by id, in
                    // the order the view model supplies them.
                    items(uiState.calculations, key = { it.id }) { calculation ->
                        CalculationCard(
                            calculation = calculation,
                            onOpenCalculationDetails = onOpenCalculationDetails,
                            onDeleteCalculation = viewModel::deleteCalculation,
                        )
                    }

                }

                // Adds space after the last item, on top of the 16dp content padding.
                item { Spacer(modifier = Modifier.height(8.dp)) }
            }
        }
    }
}

/**
 * A collapsible summary: tapping anywhere on the card flips the flag through onToggleSummary, and
 * AnimatedContent swaps in the expanded body.
 */
@Composable
private fun TaxCalculationsCard(
    activeAccount: ActiveAccount,
    taxSummaryExpanded: Boolean,
    calculations: List<TaxCalculations.Calculation>,
    onToggleSummary: (Boolean) -> Unit,
    onOpenCalculationDetails: (TaxCalculations.Calculation) -> Unit,
    onDeleteCalculation: (TaxCalculations.Calculation) -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggleSummary(!taxSummaryExpanded) },
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Tax-year summary",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "NINO: ${activeAccount.nino}",
                style = MaterialTheme.typography.bodyMedium,
            )
            AnimatedContent(
                targetState = taxSummaryExpanded,
                label = "summary-content",
            ) { expanded ->
                if (expanded) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A calculation with no result counts as 0.0; for example, totalProfit
                        // values 1200.0 and null sum to 1200.0. The three lines total totalProfit,
                        // incomeTax and balanceDueLessStarting in turn.
                        Text(
                            text = "Total income: ${calculations.sumOf { it.result?.totalProfit ?: 0.0 }.formatCurrency()}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "Total tax: ${calculations.sumOf { it.result?.incomeTax ?: 0.0 }.formatCurrency()}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "Balance due: ${calculations.sumOf { it.result?.balanceDueLessStarting ?: 0.0 }.formatCurrency()}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Opens the first calculation in list order, not the latest stored one.
                        // The enabled flag covers the empty list, where first() would throw
                        // NoSuchElementException.
                        FilledTonalButton(
                            onClick = { onOpenCalculationDetails(calculations.first()) },
                            enabled = calculations.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("View Details")
                        }
                    }
                } else {
                    Text(
                        text = "Tap to expand details",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A centred message with one action button. The caller's modifier is applied first, so its insets
 * come before the 24dp padding.
 */
@Composable
private fun SessionState(
    modifier: Modifier = Modifier,
    title: String,
    actionLabel: String,
    onActionClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(modifier = Modifier.height(16.dp))

        FilledTonalButton(onClick = onActionClick) {
            Text(actionLabel)
        }
    }
}

/**
 * Stacks the obligation row above a table of every calculation passed in, without filtering them
 * by the obligation.
 */
@Composable
private fun FinalObligationsCard(
    obligation: FinalDeclarationObligation,
    calculations: List<TaxCalculations.Calculation>,
    onCalculate: (FinalDeclarationObligation) -> Unit,
    onOpenCalculationDetails: (TaxCalculations.Calculation) -> Unit,
    onDeleteCalculation: (TaxCalculations.Calculation) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle("Final Self Assessment Tax Return")
            FinalObligationTable(obligation, onCalculate)
            TaxCalculationTable(calculations, onOpenCalculationDetails, onDeleteCalculation)
        }
    }
}

/**
 * Writing value makes every reader of the state recompose; the summary toggle lambda updates the
 * saved flag through this function.
 */
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shows one header row and one data row for the given obligation.
 */
@Composable
private fun FinalObligationTable(
    obligation: FinalDeclarationObligation,
    onCalculate: (FinalDeclarationObligation) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FinalObligationsTitleRow()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every field is read through a nullable sourceObligation and falls back to empty
            // text, so with no source obligation this cell reads " ( to )".
            tableCellText("${obligation.sourceObligation?.periodKey.orEmpty()} (${obligation.sourceObligation?.periodFrom?.formatDisplayDate().orEmpty()} to ${obligation.sourceObligation?.periodTo?.formatDisplayDate().orEmpty()})")
            tableCellText(obligation.sourceObligation?.dueDate?.formatDisplayDate().orEmpty())
            tableCellText(obligation.sourceObligation?.status?.displayLabel().orEmpty())
            val actionLabel = "Calculate"
            // The button has no weight, so it takes its own width and the three weighted cells
            // share what remains; FinalObligationsTitleRow heads only those three cells.
            FilledTonalButton(onClick = { onCalculate(obligation) }) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * The RowScope receiver makes weight available here. Each call gets weight 1, so all weighted
 * cells in a row split the leftover width equally.
 */
@Composable
private fun RowScope.tableCellText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = 4.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows a five-heading title row above one row per calculation, each row wired to open or delete
 * that specific calculation.
 */
@Composable
private fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onOpenCalculationDetails: (TaxCalculations.Calculation) -> Unit,
    onDeleteCalculation: (TaxCalculations.Calculation) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        TitleRow()
        // sortedByDescending returns a new list and leaves the caller's order intact. A null
        // storedAtEpochMillis sorts as the smallest value and lands last, and equal timestamps
        // keep their input order because the sort is stable. Rows are composed eagerly inside the
        // surrounding lazy item.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Most recently stored calculation first
            calculations.sortedByDescending { it.storedAtEpochMillis }.forEach { calculation ->
                TaxCalculationRow(
                    calculation = calculation,
                    onOpenCalculationDetails = { onOpenCalculationDetails(calculation) },
                    onDeleteCalculation = { onDeleteCalculation(calculation) },
                )
            }
        }
    }
}

/**
 * Draws five weighted headings on surfaceVariant. Because the background comes before the padding,
 * the tint covers the padded area.
 */
@Composable
private fun TitleRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tableCellText("ID")
        tableCellText("Stored At")
        tableCellText("Total Profit")
        tableCellText("Tax")
        tableCellText("Tax Actions")
    }
}

@Composable
private fun TaxCalculationRow(
    calculation: TaxCalculations.Calculation,
    onOpenCalculationDetails: () -> Unit,
    onDeleteCalculation: () -> Unit,
) {
    // Padding comes before border in the chain, so the 8dp gap sits outside the outline and the
    // border follows the inner content area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .border(width = 1.dp, color = MaterialTheme.colorScheme.outline, shape = RoundedCornerShape(4.dp)),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null id shows as an empty button label. The ID button and the delete icon are
        // unweighted, so only the three text cells share the flexible width.
        val calculationId = calculation.id ?: ""
        TextButton(onClick = onOpenCalculationDetails) {
            Text(calculationId)
        }
        tableCellText(calculation.storedAtEpochMillis?.formatTimestamp() ?: "")
        tableCellText(calculation.result?.totalProfit?.formatCurrency() ?: "")
        // The Tax column shows totalTaxDue, while the summary card totals incomeTax.
        tableCellText(calculation.result?.totalTaxDue?.formatCurrency() ?: "")
        // Hands this row's calculation to the delete callback, which in the panel is the view
        // model's deleteCalculation.
        IconButton(onClick = onDeleteCalculation) {
            Icon(Icons.Default.Delete, contentDescription = "Delete Calculation")
        }
    }
}

/**
 * The header for FinalObligationTable; its three weighted headings match that table's three text
 * cells.
 */
@Composable
fun FinalObligationsTitleRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tableCellText("Period")
        tableCellText("Due Date")
        tableCellText("Status")
    }
}
