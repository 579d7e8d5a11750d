/*
 * Builds a dialog form for creating an account, either an individual with an NI and/or VAT number
 * or a tax agent with a reference number, and hands the result to the caller's callbacks. All
 * entry state lives in remembered fields inside the composable. Normalised copies of the numbers
 * are recomputed whenever their raw text changes, and these copies drive both the error hints
 * under each field and the OK button's enabled check. In test mode the form shows service
 * checkboxes or a plain agent prompt instead, and OK calls the test callbacks. Each OK path that
 * creates an account ends with onDismiss, except an individual with both numbers, which first
 * opens a confirmation alert that repeats the build-and-dismiss steps.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcmtd.data.AccountSettings
import uk.co.norviria.pcmtd.data.AgentSettings

/**
 * Reports only through callbacks. In normal mode onCreateAccount receives the built
 * AccountSettings. The two test callbacks are optional, and if one is null, pressing OK in test
 * mode creates nothing but still closes the dialog.
 */
@Composable
    fun CreateAccountDialog(
        isTestMode: Boolean,
        onDismiss: () -> Unit,
        onCreateAccount: (AccountSettings) -> Unit,
        onCreateTestAccount: ((List<String>) -> Unit)? = null,
        onCreateTestAgent: (() -> Unit)? = null,
    ) {
        // Raw field text. It survives switching between the Individual and Tax Agent tabs, so
        // values typed on one tab are kept, but OK only uses the fields of the active tab.
        var name by remember { mutableStateOf("") }
        var niNumber by remember { mutableStateOf("") }
        var vrnNumber by remember { mutableStateOf("") }
        var agentNumber by remember { mutableStateOf("") }
        // Recomputed only when niNumber changes. This normalised copy, not the raw text, is what
        // validation and AccountSettings use.
        val sanitizedNi = remember(niNumber) { niNumber.trim().uppercase() }
        // Keeps digits only, so an empty result means no VAT number was entered; for example "123
        // 456 789" becomes "123456789".
        val sanitizedVrn = remember(vrnNumber) { vrnNumber.filter { it.isDigit() } }

        // Account type selection: "individual" or "agent"
        var accountType by remember { mutableStateOf("individual") }

        // Test account service selection (for test mode)
        var selectIncomeTax by remember { mutableStateOf(true) }
        // Both services start checked, so OK for an individual test account is enabled from the
        // start.
        var selectVat by remember { mutableStateOf(true) }

        // Trimmed and uppercased, but otherwise left as typed because the agent field's handler
        // stores raw text; for example " barn1234567 " becomes "BARN1234567".
        val sanitizedAgentNumber = remember(agentNumber) { agentNumber.trim().uppercase() }

        // Set only when OK is pressed for an individual with both numbers filled. While it is
        // true, the confirmation AlertDialog at the end of the content is shown.
        var showCreateOptionAlert by remember { mutableStateOf(false) }

        // The actions slot holds the Cancel and OK buttons. The trailing lambda holds the form
        // body and the confirmation alert.
        showAppDialog(
            title = "Create a New Account",
            width = 800.dp,
            height = 700.dp,
            onDismiss = onDismiss,
            actions = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .padding(end = 24.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {

                    // Cancel closes the dialog without building any settings.
                    dialogButton(stringResource(Res.string.cancel), onClick = onDismiss)
                    Spacer(Modifier.width(24.dp))
                    dialogButton(
                        text = stringResource(Res.string.ok),
                        enabled = if (isTestMode) {
                            // In test mode only the individual tab needs input, namely at least
                            // one checked service box. On the agent tab OK is always enabled.
                            accountType == "agent" || selectIncomeTax || selectVat
                        } else {
                            // Example: name "Shop", NI empty and VAT "123" leaves OK disabled
                            // because no valid number exists. If the NI passes isValidNino but the
                            // VAT is still "123", OK stays disabled because the filled VAT field
                            // fails its own check.
                            if (accountType == "individual") {
                                // An individual needs a non-blank name and at least one valid
                                // number, NI or VAT. The other field may be empty, but if filled
                                // it must be valid too.
                                name.isNotBlank() && (AgentPaths.isValidNino(sanitizedNi) || AgentPaths.isValidVatNumber(
                                    sanitizedVrn
                                )) && (sanitizedNi.isEmpty() || AgentPaths.isValidNino(sanitizedNi)) &&
                                    (sanitizedVrn.isEmpty() || AgentPaths.isValidVatNumber(sanitizedVrn))
                            } else {
                                // A tax agent needs a non-blank name plus a reference that passes
                                // isValidArn after trimming and uppercasing. The NI and VAT fields
                                // play no part here.
                                name.isNotBlank() && AgentPaths.isValidArn(sanitizedAgentNumber)
                            }
                        },
                        onClick = {
                            if (isTestMode) {
                                // In test mode the typed name and numbers are not used; only the
                                // selected tab and the checkboxes matter.
                                if (accountType == "agent") {
                                    // Agent test mode
                                    onCreateTestAgent?.invoke()
                                } else {
                                    // Individual test mode - create account with selected services
                                    val services = buildList {
                                        // Services are added in a fixed order, so with both boxes
                                        // checked the list holds two items, income tax first. The
                                        // enabled check keeps this list from being empty when OK
                                        // is pressed.
                                        if (selectIncomeTax) add("mtd-income-tax")
                                        if (selectVat) add("mtd-vat")
                                    }
                                    // If no test-account callback was supplied, nothing is
                                    // created, but the dialog still closes below.
                                    onCreateTestAccount?.invoke(services)
                                }
                                // Runs after either test branch, so OK always closes the dialog in
                                // test mode.
                                onDismiss()
                            } else {
                                // In normal mode an agent account ignores any NI or VAT text left
                                // over from the individual tab.
                                if (accountType == "agent") {
                                    // The agent account gets only the name and ARN.
                                    val agentNumberSettings = AgentSettings(
                                        asn = sanitizedAgentNumber
                                    )
                                    // The name is trimmed here, as on every creation path, so the
                                    // field may keep leading or trailing spaces without them
                                    // reaching the settings.
                                    val accountSettings = AccountSettings(
                                        name = name.trim(),
                                        agent = agentNumberSettings
                                    )
                                    // On every creation path the create callback runs before
                                    // onDismiss.
                                    onCreateAccount(accountSettings)
                                    onDismiss()
                                } else {
                                    // Because OK was enabled, both numbers here have already
                                    // passed their checks. The dialog stays open until the alert's
                                    // Create or Cancel is chosen.
                                    if (sanitizedNi.isNotEmpty() && sanitizedVrn.isNotEmpty()) { // Both numbers given: ask for confirmation first
                                        showCreateOptionAlert = true
                                    } else {
                                        // Exactly one number is filled here, and the other is
                                        // passed as an empty string; for example, NI only gives
                                        // vrn = "".
                                        val accountSettings = AccountSettings(
                                            name = name.trim(),
                                            nino = sanitizedNi,
                                            vrn = sanitizedVrn
                                        )
                                        onCreateAccount(accountSettings)
                                        onDismiss()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Fixed 32 dp gaps separate the heading, tabs and fields.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The test-mode text shows only when debugEnabled is off; when it is on, the
                    // normal heading and entry fields appear instead.
                    if (!SettingsStore.debugEnabled && isTestMode) {

                        TitleMedium("Create a Test Account")
                        Text(
                            text = "Normally you would enter your own NI and VRN or tax agent numbers here, but for \n" +
                                    "testing purposes we have to use the HMRC generated test account details."
                        )
                    } else {
                        TitleMedium("Enter the new Account Details")
                    }

                    // Account type tab row
                    PrimaryTabRow(
                        selectedTabIndex = if (accountType == "individual") 0 else 1,
                        modifier = Modifier.widthIn(max = 600.dp)
                    ) {
                        // Index 0 is individual, and any other type maps to 1. Switching tabs only
                        // changes accountType and leaves typed values in place.
                        Tab(
                            selected = accountType == "individual",
                            onClick = { accountType = "individual" },
                            text = { Text("Individual") }
                        )
                        Tab(
                            selected = accountType == "agent",
                            onClick = { accountType = "agent" },
                            text = { Text("Tax Agent") }
                        )
                    }

                    // Uses the same condition as the heading above, so the heading and the body
                    // always switch together.
                    if (!SettingsStore.debugEnabled && isTestMode) {
                        // Test mode content
                        if (accountType == "individual") {
                            // fillMaxHeight with SpaceAround spreads the prompt, the two checkbox
                            // rows and any warning over the remaining height.
                            Column(
                                modifier = Modifier
                                    .fillMaxHeight(),
                                verticalArrangement = Arrangement.SpaceAround,
                                horizontalAlignment = Alignment.Start
                            ) {

                                Text(
                                    text = "Create an Individual Test Account with:",
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Unchecking both boxes disables OK and shows the warning
                                    // below.
                                    Checkbox(
                                        checked = selectIncomeTax,
                                        onCheckedChange = { selectIncomeTax = it }
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("NI Number (Income Tax)")
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(
                                        checked = selectVat,
                                        onCheckedChange = { selectVat = it }
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("VRN (VAT)")
                                }
                                // Mirrors the OK rule for individual test accounts, so the warning
                                // appears exactly when OK is disabled.
                                if (!selectIncomeTax && !selectVat) {
                                    Text(
                                        text = "Please select at least one service",
                                        color = MaterialTheme.colorScheme.error,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            // Agent test mode
                            Text(
                                text = "Press OK to create a Tax Agent Services account for testing",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    } else {
                        // Normal mode content
                        if (accountType == "individual") {
                            Text("for a Tax paying individual or business with an NI and or VAT number")
                        } else {
                            Text("for a Tax Agent Services Account")
                        }

                        // Name field (common)
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text("Account Name") },
                            supportingText = { Text("A name for this account") },
                            singleLine = true,
                            modifier = Modifier.widthIn(min = 320.dp)
                        )

                        // The NI handler keeps letters and digits, uppercases them and caps the
                        // text at 9 characters, so typing "qq 12 34 56 c" stores "QQ123456C". The
                        // VAT handler keeps up to 9 digits.
                        if (accountType == "individual") {
                            // Side-by-side fields: NI and VRN
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(16.dp)
                            ) {

                                // NI number field
                                OutlinedTextField(
                                    value = niNumber,
                                    onValueChange = {
                                        val upperCase = it.filter { char -> char.isLetterOrDigit() }.uppercase()
                                        niNumber = upperCase.take(9)
                                    },
                                    label = { Text("NI Number") },
                                    placeholder = { Text("QQ123456C") },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    isError = niNumber.isNotEmpty() && !AgentPaths.isValidNino(sanitizedNi),
                                    singleLine = true,
                                    supportingText = {
                                        if (niNumber.isNotEmpty() && !AgentPaths.isValidNino(sanitizedNi)) {
                                            // The error appears only for non-empty text, so an
                                            // empty NI field stays neutral, since NI is optional
                                            // when a VAT number is given.
                                            Text("Invalid NI number format", color = MaterialTheme.colorScheme.error)
                                        } else {
                                            Text("Required for Income Tax reports")
                                        }
                                    }
                                )

                                // VRN field (numbers only)
                                OutlinedTextField(
                                    value = vrnNumber,
                                    onValueChange = { vrnNumber = it.filter { char -> char.isDigit() }.take(9) },
                                    label = { Text("VAT Number") },
                                    placeholder = { Text("123456789") },
                                    modifier = Modifier.widthIn(min = 220.dp),
                                    isError = vrnNumber.isNotEmpty() && !AgentPaths.isValidVatNumber(sanitizedVrn),
                                    singleLine = true,
                                    supportingText = {
                                        if (vrnNumber.isNotEmpty() && !AgentPaths.isValidVatNumber(sanitizedVrn)) {
                                            // Only mention the format when the length is wrong
                                            val p = when (sanitizedVrn.length) {
                                                // Input is capped at 9 digits, so the length is at
                                                // most 9. For example, 5 digits give "Invalid VAT
                                                // number format", while 9 digits that still fail
                                                // isValidVatNumber give just "Invalid VAT number".
                                                9 -> ""
                                                else -> " format"
                                            }
                                            Text(
                                                "Invalid VAT number$p",
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        } else {
                                            Text("Required for VAT reports")
                                        }
                                    }
                                )
                            }
                        } else {
                            // Agent number field
                            OutlinedTextField(
                                value = agentNumber,
                                onValueChange = { agentNumber = it },
                                label = { Text("Agent Reference Number") },
                                placeholder = { Text("BARN1234567") },
                                modifier = Modifier.widthIn(min = 320.dp),
                                isError = agentNumber.isNotEmpty() && !AgentPaths.isValidArn(sanitizedAgentNumber),
                                singleLine = true,
                                supportingText = {
                                    if (agentNumber.isNotEmpty() && !AgentPaths.isValidArn(sanitizedAgentNumber)) {
                                        // Only mention the format when the length is wrong
                                        val p = when (sanitizedAgentNumber.length) {
                                            // The agent field has no length cap, so any length
                                            // other than 11, shorter or longer, gets the " format"
                                            // suffix. An 11-character value that fails isValidArn
                                            // gets no suffix.
                                            11 -> ""
                                            else -> " format"
                                        }
                                        Text("Invalid Agent number$p", color = MaterialTheme.colorScheme.error)
                                    } else {
                                        Text("Example: BARN1234567")
                                    }
                                }
                            )
                        }
                    }
                }
            }
            // Placed in the dialog content so it shows over the form while the form state stays in
            // place. It reads the current name and numbers when Create is pressed.
            if (showCreateOptionAlert) {
                // Dismissing or Cancel only hides the alert, leaving the main dialog open with its
                // entries intact. Create builds the same settings as the single-number path, with
                // both numbers, then closes the main dialog.
                AlertDialog(
                    onDismissRequest = { showCreateOptionAlert = false },
                    title = {
                        Text("Create Account")
                    },
                    text = {
                        Text("Create this account with both the NI number and the VAT number?")
                    },
                    confirmButton = {
                        Button(onClick = {
                            showCreateOptionAlert = false
                            val accountSettings = AccountSettings(
                                name = name.trim(),
                                nino = sanitizedNi,
                                vrn = sanitizedVrn
                            )
                            onCreateAccount(accountSettings)
                            onDismiss()
                        }) {
                            Text("Create")
                        }
                    },
                    dismissButton = {
                        Button(onClick = { showCreateOptionAlert = false }) {
                            Text("Cancel")
                        }
                    }
                )
            }
        }
    }
