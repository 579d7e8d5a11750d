/*
 * Builds a Compose settings tab whose cards let a logged-in user trigger test-data operations. The
 * cards show state and collect input, and every action goes out through a callback rather than
 * being done here. TestSettingsTabPanel shows only a waiting message until both the session and
 * the active account are present. After that it stacks the account panel, the ITSA status form and
 * the business creation form. Each form keeps its draft in remembered Compose state, rebuilds an
 * immutable value by copy on every edit, and passes that value to its callback only when its
 * button is pressed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcmtd.data.IndividualItsaStatus

/**
 * Centres a column capped at 1200 dp wide, so the cards don't stretch across very wide windows.
 * The callbacks are handed straight down to the cards and are never invoked at this level.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class)
@Composable
fun TestSettingsTabPanel(
    user: AccountSession?,
    activeAccount: ActiveAccount?,
    onManageAccounts: () -> Unit,
    onAmendTestITSAStatus: (IndividualItsaStatus.StatusDetail) -> Unit,
    onCreateBusinessDetail: (CreateBusinessDetailsInput) -> Unit,
    onDeleteTestData: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.widthIn(max = 1200.dp)
        ) {
            // Either value being null blocks the whole panel. After this check both are smart-cast
            // to non-null, which lets the header read user fields and HmrcAccountPanel take a
            // non-null ActiveAccount.
            if (user == null || activeAccount == null) {
                Text("Waiting for user login")
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TitleLarge("100PcMTD User:")
                    Spacer(Modifier.width(24.dp))
                    Text(
                        "${user.clientId}  (${user.email})",
                        fontSize = 18.sp
                    )
                }

                // Only the account panel gets the account. The status and business cards receive
                // just their callbacks.
                HmrcAccountPanel(activeAccount, onDeleteTestData, onManageAccounts)

                AmendItsaStatusCard(onAmendTestITSAStatus)
                createBusinessDetailsCard(onCreateBusinessDetail)
            }
        }
    }
}

/**
 * Shows the active account's name and NINO beside two action buttons. The two weight(1f) spacers
 * split the leftover row width equally, so the delete button sits midway and the manage button is
 * pushed to the right end. Each button keeps at least 250 dp of width, even when that squeezes the
 * label text.
 */
@Composable
private fun HmrcAccountPanel(
    activeAccount: ActiveAccount,
    onDeleteTestData: () -> Unit,
    onManageAccounts: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TitleLarge("HMRC Account")
                Spacer(Modifier.width(24.dp))
                Text("${activeAccount.displayName} (${activeAccount.nino})", fontSize = 18.sp)

                Spacer(Modifier.weight(1f))
                Button(
                    onClick = onDeleteTestData,
                    modifier = Modifier.widthIn(min = 250.dp)
                ) { Text("Delete Test Data for ${activeAccount.nino}") }

                Spacer(Modifier.weight(1f))
                Button(
                    onClick = onManageAccounts,
                    modifier = Modifier.widthIn(min = 250.dp)
                ) { Text("Manage HMRC Accounts") }
            }
        }
    }
}

/**
 * Collects one ITSA status change in a single StatusDetail held in state and sends it to
 * onAmendTestITSAStatus only when the submit button is pressed. The pickers, both drop-downs and
 * the income field each edit that draft by copy. Date and time are held apart from it and merged
 * into its submittedOn by an effect. Everything is remembered, so the draft survives recomposition
 * but starts over when the card leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class)
@Composable
fun AmendItsaStatusCard(onAmendTestITSAStatus: (IndividualItsaStatus.StatusDetail) -> Unit) {
    // The chosen label text itself is stored in StatusDetail.status, with no mapping to codes.
    val statusOptions = listOf("No Status",
        "MTD Mandated", "MTD Voluntary", "Annual", "Non Digital", "Dormant", "MTD Exempt"
    )
    val reasonOptions = listOf(
        "Sign up - return available",
        "Sign up - no return available",
        "ITSA final declaration",
        "ITSA Q4 declaration",
        "CESA SA return",
        "Complex",
        "Ceased income source",
        "Reinstated income source",
        "Rollover",
        "Income Source Latency Changes",
        "MTD ITSA Opt-Out",
        "MTD ITSA Opt-In",
        "Digitally Exempt"
    )

    // Starts with both required strings empty and the other fields at their defaults. The submit
    // button stays disabled until a status and a reason are chosen.
    var statusDetail by remember { mutableStateOf(IndividualItsaStatus.StatusDetail("", "")) }
    var statusMenuExpanded by remember { mutableStateOf(false) }
    var reasonMenuExpanded by remember { mutableStateOf(false) }
    var datePickerShown by remember { mutableStateOf(false) }
    var timePickerShown by remember { mutableStateOf(false) }
    // Captured once, so the initial date and the initial hour and minute come from the same
    // instant. Both are read in UTC, so the preset hour is the UTC hour, not the user's local
    // hour.
    val now = remember { kotlin.time.Clock.System.now() }
    val nowLocal = remember { now.toLocalDateTime(TimeZone.UTC) }
    // Nullable because the date dialog's OK can store a null selection. Null puts the date button
    // back to its placeholder label and disables the time button.
    var selectedDateMillis by remember { mutableStateOf<Long?>(now.toEpochMilliseconds()) }
    var selectedHour   by remember { mutableStateOf(nowLocal.hour) }
    var selectedMinute by remember { mutableStateOf(nowLocal.minute) }

    // Derive the text once per change of any date/time input
    val dateTimeText = remember(selectedDateMillis, selectedHour, selectedMinute) {
        // Builds a pair. The first part is the yyyy-mm-dd label for the date button; the second is
        // the full timestamp for submittedOn. Only the date part of the millis is used, because
        // the hour and minute come from the time picker. Example: month 3, day 5, hour 9 and
        // minute 7 give a label ending "-03-05" and a timestamp ending "-03-05T09:07:00.000Z".
        // With no date, the pair is placeholder text plus an empty timestamp.
        selectedDateMillis?.let { millis ->
            val date = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date
            // Month and day are zero-padded to two digits; the year is printed as is.
            val dateString = "${date.year}-${date.month.number.toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
            // Seconds and milliseconds are fixed at zero. The Z suffix marks UTC, which matches
            // how the date was read from the millis.
            val timeString = "${selectedHour.toString().padStart(2, '0')}:${selectedMinute.toString().padStart(2, '0')}:00.000Z"
            "$dateString" to "${dateString}T${timeString}"
        } ?: ("Select date & time" to "")
    }
    // Sync submittedOn each time dateTimeText changes
    LaunchedEffect(dateTimeText) {
        // Because the effect is keyed on the pair, it runs on first composition and after every
        // date, hour or minute change. Each run copies the timestamp into the current draft. A
        // null date writes an empty submittedOn, which disables the submit button.
        statusDetail = statusDetail.copy(submittedOn = dateTimeText.second)
    }
    Card(
        modifier  = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleMedium("Amend Test User ITSA Status")

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Date & Time picker section
                Column(
                    modifier              = Modifier.weight(0.25f),
                    verticalArrangement   = Arrangement.Top,
                    horizontalAlignment   = Alignment.Start,
                ) {
                    Text(
                        "Submitted On",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment     = Alignment.Top,
                    ) {
                        // The two buttons split the row in a 0.15 to 0.1 ratio, giving the date
                        // label more room than the time.
                        OutlinedButton(
                            onClick   = { datePickerShown = true },
                            modifier  = Modifier.weight(0.15f)
                        ) { Text(selectedDateMillis?.let { dateTimeText.first } ?: "Select Date") }
                        // Disabled while no date is chosen, so a time can't be set on its own. The
                        // label shows only HH:mm, without the seconds that the timestamp adds.
                        OutlinedButton(
                            onClick   = { timePickerShown = true },
                            modifier  = Modifier.weight(0.1f),
                            enabled   = selectedDateMillis != null
                        ) { Text(
                            text = if (selectedDateMillis!=null)
                                "${selectedHour.toString().padStart(2, '0')}:${selectedMinute.toString().padStart(2, '0')}"
                            else "Time") }
                    }
                }
                // Drop-down for ITSA status
                ExposedDropdownMenuBox(
                    expanded = statusMenuExpanded,
                    onExpandedChange = { statusMenuExpanded = it },
                    modifier = Modifier.weight(0.20f)
                ) {
                    // Read-only with an empty onValueChange, so the field only mirrors
                    // statusDetail.status and changes come solely from the menu items.
                    // PrimaryNotEditable makes a tap open the menu rather than a keyboard.
                    OutlinedTextField(
                        value      = statusDetail.status,
                        onValueChange = {},
                        modifier   = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        readOnly   = true,
                        label      = {Text("Status *")},
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = statusMenuExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded         = statusMenuExpanded,
                        onDismissRequest = { statusMenuExpanded = false }
                    ) {
                        // Picking an item copies it into status and closes the menu. Picking the
                        // current option again leaves the draft unchanged.
                        statusOptions.forEach { opt ->
                            DropdownMenuItem(
                                text    = { Text(opt) },
                                onClick = {
                                    statusDetail = statusDetail.copy(status = opt)
                                    statusMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                // Drop-down for status reason
                ExposedDropdownMenuBox(
                    expanded         = reasonMenuExpanded,
                    onExpandedChange = { reasonMenuExpanded = it },
                    modifier         = Modifier.weight(0.25f)
                ) {
                    // statusReason is nullable; it shows as an empty field and stays null until a
                    // reason is picked.
                    OutlinedTextField(
                        value        = statusDetail.statusReason ?: "",
                        onValueChange= {},                         // read-only
                        modifier     = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        readOnly     = true,
                        label        = { Text("Reason *") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = reasonMenuExpanded)
                        }
                    )
                    ExposedDropdownMenu(
                        expanded         = reasonMenuExpanded,
                        onDismissRequest = { reasonMenuExpanded = false }
                    ) {
                        reasonOptions.forEach { opt ->
                            DropdownMenuItem(
                                text    = { Text(opt) },
                                onClick = {
                                    statusDetail = statusDetail.copy(statusReason = opt)
                                    reasonMenuExpanded = false
                                }
                            )
                        }
                    }
                }

                // business Income 2 years prior, up to 2 decimal places
                var amountText by remember { mutableStateOf(statusDetail.businessIncome2YearsPrior
                    ?.toString()
                    .orEmpty()) }
                // amountText holds the raw typed text apart from the parsed Double. This lets
                // partial input such as "12." stay visible while the draft already holds 12.0. It
                // is seeded from the draft once; after that, only this field changes the income.
                OutlinedTextField(
                    value          = amountText,
                    onValueChange  = { s ->
                        if (s.isEmpty()) {
                            amountText = s
                            statusDetail = statusDetail.copy(businessIncome2YearsPrior = s.toDoubleOrNull())
                        } else if (s.matches(Regex("^\\d*\\.?\\d{0,2}$"))) {
                            // The pattern allows digits with at most one dot and up to two
                            // decimals. "12." stores 12.0 and ".5" stores 0.5, while a lone "."
                            // passes but parses to null. Text such as "1.234" or "-3" fails, so
                            // the field keeps its previous text and negatives can't be entered.
                            amountText = s
                            statusDetail = statusDetail.copy(businessIncome2YearsPrior = s.toDoubleOrNull())
                        }
                        // Silently ignore invalid input (e.g., letters)
                    },
                    modifier       = Modifier.weight(0.18f),
                    label          = { Text("\uD835\uDEBA Bus.Income Prior Years") },
                    placeholder    = { Text("0.00") },
                    singleLine     = true
                )

                // Update Status
                Button(
                    onClick  = { onAmendTestITSAStatus(statusDetail) },
                    modifier = Modifier.weight(0.22f),
                    enabled  = statusDetail.submittedOn.isNotBlank() && statusDetail.status.isNotBlank() &&
                        !statusDetail.statusReason.isNullOrBlank()
                ) { Text("Update Test User", maxLines = 2, overflow = TextOverflow.Clip) }
            }
        }
    }

    // The dialog is composed only while shown, so its picker state is created afresh from
    // selectedDateMillis on each opening and any cancelled choice is dropped. A null date falls
    // back to the present instant.
    if (datePickerShown) {
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDateMillis ?: Clock.System.now().toEpochMilliseconds()
        )
        // OK copies the picker's selection, which may be null, into selectedDateMillis. Dismissing
        // or pressing Cancel leaves the date as it was.
        DatePickerDialog(
            onDismissRequest = { datePickerShown = false },
            confirmButton = {
                TextButton(onClick = {
                    selectedDateMillis = datePickerState.selectedDateMillis
                    datePickerShown = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { datePickerShown = false }) { Text("Cancel") }
            }
        ) { DatePicker(state = datePickerState) }
    }

    // Like the date dialog, its state is seeded from the current hour and minute on each opening,
    // so Cancel simply discards the edits.
    if (timePickerShown) {
        val timePickerState = rememberTimePickerState(
            initialHour  = selectedHour,
            initialMinute = selectedMinute
        )
        // Dialog with its own Surface, buttons in a Row aligned to the end
        Dialog(onDismissRequest = { timePickerShown = false }) {
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Select Time",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                    )
                    TimePicker(state = timePickerState)
                    Row(
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        TextButton(onClick = { timePickerShown = false }) {
                            Text("Cancel") }
                        // Only OK writes the hour and minute back. That changes the remember key,
                        // so the timestamp is rebuilt and the effect copies it into submittedOn.
                        TextButton(onClick = {
                            selectedHour   = timePickerState.hour
                            selectedMinute = timePickerState.minute
                            timePickerShown = false
                        }) {
                            Text("OK")
                        }
                    }

                }
            }
        }
    }
}

/**
 * Creates a test business for the account's NINO (Self Assessment Test Support): its type, trading
 * name, accounting type, start date, address and quarterly period type.
 */
@Composable
fun createBusinessDetailsCard(onCreateBusinessDetail: (CreateBusinessDetailsInput) -> Unit) {
    // The draft starts on the first option of each button group, the standard period and country
    // GB. Every other field takes the default of CreateBusinessDetailsInput.
    var input by remember { mutableStateOf(CreateBusinessDetailsInput(typeOfBusiness = "self-employment", accountingType = "CASH",
        quarterlyPeriodType = "standard", businessAddressCountryCode = "GB")) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TitleMedium("Create Test Business")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The three kinds of business HMRC's test support creates; the chosen one is filled.
                listOf("self-employment", "uk-property", "foreign-property").forEach { type ->
                    if (input.typeOfBusiness == type) Button(onClick = {}) { Text(type) }
                    else OutlinedButton(onClick = { input = input.copy(typeOfBusiness = type) }) { Text(type) }
                }
                // The weighted spacer pushes the accounting-type buttons to the right end of the
                // row.
                Spacer(Modifier.weight(1f))
                // Uses the same toggle pattern as the business types. The current value is a
                // filled button whose click does nothing, so only the other choice can change
                // accountingType.
                listOf("CASH", "ACCRUALS").forEach { type ->
                    if (input.accountingType == type) Button(onClick = {}) { Text(type) }
                    else OutlinedButton(onClick = { input = input.copy(accountingType = type) }) { Text(type) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each field writes straight into its copy of input with no checks. The date,
                // period type and tax year are sent exactly as typed.
                OutlinedTextField(input.tradingName, { input = input.copy(tradingName = it) }, label = { Text("Trading Name") }, modifier = Modifier.weight(0.3f))
                OutlinedTextField(input.commencementDate, { input = input.copy(commencementDate = it) }, label = { Text("Commencement Date (yyyy-mm-dd)") }, modifier = Modifier.weight(0.3f))
                // Although prefilled with "standard", this is free text, unlike the button groups
                // above.
                OutlinedTextField(input.quarterlyPeriodType, { input = input.copy(quarterlyPeriodType = it) }, label = { Text("Quarterly Period (standard/calendar)") }, modifier = Modifier.weight(0.2f))
                OutlinedTextField(input.taxYearOfChoice, { input = input.copy(taxYearOfChoice = it) }, label = { Text("From Tax Year") }, modifier = Modifier.weight(0.2f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input.businessAddressLineOne, { input = input.copy(businessAddressLineOne = it) }, label = { Text("Address Line 1") }, modifier = Modifier.weight(0.35f))
                OutlinedTextField(input.businessAddressPostcode, { input = input.copy(businessAddressPostcode = it) }, label = { Text("Postcode") }, modifier = Modifier.weight(0.2f))
                OutlinedTextField(input.businessAddressCountryCode, { input = input.copy(businessAddressCountryCode = it) }, label = { Text("Country Code") }, modifier = Modifier.weight(0.15f))
                // Sends the current draft as is and does not clear it, so pressing again sends the
                // same values.
                Button(
                    onClick = { onCreateBusinessDetail(input) },
                    modifier = Modifier.weight(0.3f),
                    // HMRC needs a trading name for a self-employment.
                    enabled = input.typeOfBusiness != "self-employment" || input.tradingName.isNotBlank()
                ) { Text("Create Test Business") }
            }
        }
    }
}
