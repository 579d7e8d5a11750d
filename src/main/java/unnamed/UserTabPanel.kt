/*
 * Lays out the user tab as a centred column, capped at 1200dp wide, of up to three cards: the HMRC
 * account summary, an optional Self Assessment card and the data source card. UserTabPanel
 * estimates a height budget for the account rows from the available height minus fixed guesses for
 * the other cards. That budget passes through HmrcAccountCard into HmrcAccountRows, which caps a
 * scrollable table at the smaller of its estimated content height and the budget. Every action is
 * forwarded to the caller's callbacks. The only state kept here is the tax year menu's open flag
 * and the rows' scroll state.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Clock

import uk.co.norviria.pcmtd.data.FilePair
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.VatAccountState

@Composable
fun UserTabPanel(
    activeAccount: ActiveAccount?,
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    saAccountState: BalanceState?,
    isTestMode: Boolean,
    dataSourcePaths: List<FilePair>,
    googleSheetTitles: Map<String, String>,
    onSelectTab: (NavSection) -> Unit,
    onSelectDataSource: () -> Unit,
    onReloadDataSource: () -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onLogoutAgent: () -> Unit,
    onRefreshSAAccount: () -> Unit,
    onShowCodingOut: () -> Unit,
) {
    // A blank nino counts as no account, so the Self Assessment card and its height reservation
    // are left out as well.
    val hasAccount = activeAccount != null && activeAccount.nino.isNotBlank()
    // Worked budget: with maxHeight 900dp, no account and two data source paths, the rows get 900
    // - (0 + 100 + 100 + 80) = 620dp. With maxHeight 300dp and four paths, 300 - (100 + 200 + 80)
    // is negative, so the floor of 80dp applies.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        // SpaceEvenly spreads whatever vertical space the cards leave unused between them, instead
        // of stacking them at the top.
        Column(
            modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The account rows get the height left over by the other cards, but at least 80dp
            HmrcAccountCard(
                rowsMaxHeight = (this@BoxWithConstraints.maxHeight - ((if (hasAccount) cardHeight(saAccountState) else 0) +
                                100 +
                                (dataSourcePaths.size * 50) +
                                80)
                        .dp
                        ).coerceAtLeast(80.dp),
                activeAccount = activeAccount,
                niReturnsState = niReturnsState,
                vatAccountState = vatAccountState,
                isTestMode = isTestMode,
                onSelectTab = onSelectTab,
                onSelectNewTaxYear = onSelectNewTaxYear,
                onManageAccounts = onManageAccounts,
                onLogoutAgent = onLogoutAgent,
            )
            if (hasAccount) {
                // This is true only when the state is Loaded and its balance holds a failure whose
                // message contains "403". Loading states and successful balances give false.
                val is403 = (saAccountState as? BalanceState.Loaded)?.balance?.exceptionOrNull()?.message?.contains("403") == true
                // Outside test mode the card is hidden for such a failure. In test mode it is
                // always shown so the error stays visible.
                if (isTestMode || !is403) {
                    SelfAssessmentAccountCard(
                        isTestMode = isTestMode,
                        saAccountState = saAccountState,
                        onRefresh = onRefreshSAAccount,
                        onShowCodingOut = onShowCodingOut,
                    )
                }
            }
            // Always shown, even when there is no account.
            DataSourceCard(
                dataSourcePaths = dataSourcePaths,
                googleSheetTitles = googleSheetTitles,
                onSelectDataSource = onSelectDataSource,
                onReloadDataSource = onReloadDataSource,
            )
        }
    }
}

@Composable
fun HmrcAccountCard(
    rowsMaxHeight: Dp,
    activeAccount: ActiveAccount?,
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    isTestMode: Boolean,
    onSelectTab: (NavSection) -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onLogoutAgent: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp, 8.dp, 32.dp, 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // return@Card leaves the card's content lambda early, so only the waiting text is
            // drawn and the rows budget goes unused.
            if (activeAccount == null) {
                Text("Waiting for account selection")
                return@Card
            }
            Row {
                TitleLarge("Overview")
                // For agent sessions the agent's name comes from the top-level account, not the
                // active one.
                if (activeAccount.hasAgent()) {
                    Spacer(Modifier.width(24.dp))
                    val topLevelName = activeAccount.topLevelAccount.name
                    Text("Agent $topLevelName")
                }
                // The banner appears only in test mode when debug is off.
                if (isTestMode && !AppConfig.isDebugEnabled()) {
                    Text(
                        modifier = Modifier.padding(start = 24.dp),
                        text = "Test Mode Active",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Row (verticalAlignment = Alignment.CenterVertically) {
                Row (verticalAlignment = Alignment.CenterVertically) {
                    Text(activeAccount.displayName, fontSize = 18.sp)
                    // Blank identifiers are dropped before joining. A nino with a blank vrn shows
                    // just the nino in brackets, and when both are blank the bracketed text is
                    // skipped entirely.
                    val activeAccountIds = listOf(activeAccount.nino, activeAccount.vrn).filter { it.isNotBlank() }.joinToString(", ")
                    if (activeAccountIds.isNotBlank()) {
                        Spacer(Modifier.width(12.dp))
                        Text("($activeAccountIds)", fontSize = 16.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // Remembered across recompositions. The button opens the menu, and both a
                    // dismiss and a menu choice close it.
                    var expanded by remember { mutableStateOf(false) }
                    Box {
                        // Tax years only apply to nino-based accounts, so the button is disabled
                        // without a nino.
                        OutlinedButton(
                            onClick = { expanded = true },
                            enabled = activeAccount.nino.isNotBlank(),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                        ) {
                            // The label always reflects activeAccount.taxYear. Picking a menu
                            // entry only reports it upward, so the label changes once the caller
                            // supplies an updated account.
                            Text("Tax Year: " + activeAccount.taxYear, fontSize = 16.sp)
                        }
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                        ) {
                            // Entries come newest first from taxYearOptions, and the chosen string
                            // is passed unchanged to onSelectNewTaxYear.
                            for (taxYear in taxYearOptions()) {
                                DropdownMenuItem(
                                    text = { Text(taxYear) },
                                    onClick = {
                                        onSelectNewTaxYear(taxYear)
                                        expanded = false
                                    })
                            }
                        }
                    }
                    Spacer(Modifier.width(48.dp))
                    // Agents get a logout action in place of account switching; the two buttons
                    // share the same minimum width.
                    if (activeAccount.hasAgent()) {
                        Button(modifier = Modifier.widthIn(min = 180.dp), onClick = onLogoutAgent) { Text("Logout Agent") }
                    } else {
                        Button(modifier = Modifier.widthIn(min = 180.dp), onClick = onManageAccounts) { Text("Switch Account") }
                    }
                }
            }

            // The spinner shows while a state is still null for an identifier the account actually
            // has. With a blank nino, a null niReturnsState does not hold up the rows, which are
            // then built from the null state.
            if ((niReturnsState == null && activeAccount.nino.isNotBlank()) || (vatAccountState == null && activeAccount.vrn.isNotBlank())) {
                Row(
                    horizontalArrangement = Arrangement.Absolute.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Fetching latest details...")
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            } else {
                HmrcAccountRows(niReturnsState, vatAccountState, onSelectTab, rowsMaxHeight)
            }
        }
    }
}

@Composable
fun HmrcAccountRows(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    onSelectTab: (NavSection) -> Unit,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Estimate the content height from a fixed row height, capped at maxHeight
    val rowHeight = 60.dp
    // Each entry in the IE returns map counts as one row, and VAT obligations add one more row
    // when present.
    val ieRows = niReturnsState?.ieReturnDetailsMap?.size ?: 0
    val vatRows = if (vatAccountState?.vatObs != null) 1 else 0
    // At least one row is reserved, so an empty table still gets 60dp.
    val rows = (ieRows + vatRows).coerceAtLeast(1)
    val contentHeight = (rowHeight * rows)
    // Worked example: three IE returns plus VAT obligations give 4 × 60 = 240dp. With a 150dp
    // budget the box is capped at 150dp and the rest scrolls. heightIn only sets a maximum, so
    // shorter content keeps its own height.
    val clampedHeight = contentHeight.coerceAtMost(maxHeight)

    // The same scroll state feeds both the Column and the scrollbar adapter, so the bar tracks and
    // drives the column's scroll position.
    val vertScrollState = rememberScrollState()
    Box(modifier = modifier.heightIn(max = clampedHeight)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.verticalScroll(vertScrollState).padding(end = 12.dp)
        ) {
            HmrcAccountRowsContent(niReturnsState, vatAccountState, onSelectTab)
        }
        // The scrollbar spans the box height along its end edge, and the Column's 12dp end padding
        // keeps the text out from under it.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(vertScrollState),
            modifier = Modifier.align(Alignment.CenterEnd).matchParentSize().wrapContentWidth(Alignment.End)
        )
    }
}

@Composable
private fun HmrcAccountRowsContent(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    onSelectTab: (NavSection) -> Unit,
) {
    // Theme colours are handed to buildRows as the Long form of Color's packed value. The
    // resulting rows go to CompactTable with three fixed column widths of 256dp, 280dp and 280dp.
    val rows = buildRows(niReturnsState, vatAccountState, MaterialTheme.colorScheme.error.value.toLong(), MaterialTheme.colorScheme.onSurfaceVariant.value.toLong(), true, onSelectTab)
    CompactTable(rows, listOf(256.dp, 280.dp, 280.dp))
}

@Composable
fun DataSourceCard(
    dataSourcePaths: List<FilePair>,
    googleSheetTitles: Map<String, String>,
    onSelectDataSource: () -> Unit,
    onReloadDataSource: () -> Unit,
) {
    // The refresh button is offered only when at least one path is recognised as a Google Sheets
    // link.
    val hasGoogleSheetLink = dataSourcePaths.any { GoogleSheets.isSheetLink(it.fileName) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp, 8.dp, 32.dp, 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TitleLarge("Data Source Files")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The list column takes the row's spare width (weight 1f), so the buttons stay
                    // at the end.
                    if (dataSourcePaths.isEmpty()) {
                        Text("No data source files selected")
                    } else {
                        // Sheet links are shown through GoogleSheets.resolveTitle, which is given
                        // the cached title looked up by file name; that title is null when no
                        // entry exists. Other paths show their file name. Each entry is kept to
                        // one line, with an ellipsis when it overflows.
                        dataSourcePaths.forEach { path ->
                            Text(
                                if (GoogleSheets.isSheetLink(path.fileName))
                                    GoogleSheets.resolveTitle(path.fileName, googleSheetTitles[path.fileName])
                                else path.fileName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                if (hasGoogleSheetLink) {
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                        tooltip = { PlainTooltip { Text("Force refresh of the data source file") } },
                        state = rememberTooltipState(),
                    ) {
                        // The tooltip is anchored above the icon and repeats its content
                        // description.
                        IconButton(onClick = onReloadDataSource) { Icon(Icons.Default.Refresh, contentDescription = "Force refresh of the data source file") }
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // Always available, whether or not any files are selected yet.
                Button(modifier = Modifier.widthIn(min = 180.dp), onClick = onSelectDataSource) { Text("Select NI Directory Files") }
            }
        }
    }
}

private fun taxYearOptions(): List<String> {
    // The current year is taken in the system's default time zone, so it can differ from the UTC
    // year near the new year.
    val currentYear = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
    // Tax years start on 6 April. This fixed date is the earliest one offered, and the loop below
    // walks forward from it one year at a time.
    val firstDayOfYear = LocalDate(2025, 4, 6)
    val lastDayOfYear = LocalDate(currentYear + 2, 4, 6)
    val years = mutableListOf<String>()
    var dateRange = firstDayOfYear
    // The end date is exclusive. With the current year two years after the fixed start year, the
    // loop yields four start dates: the start year and the three years after it. If the current
    // year is at least two years before the start year, the list is empty.
    while (dateRange < lastDayOfYear) {
        years.add(DateFormatter.formatTaxYear(dateRange))
        dateRange = dateRange.plus(1, DateTimeUnit.YEAR)
    }
    // Reversed so the newest tax year appears first in the dropdown.
    return years.reversed()
}
