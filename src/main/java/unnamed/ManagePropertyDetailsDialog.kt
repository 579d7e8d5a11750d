/*
 * Builds the screen for viewing and editing a business's foreign property details, one financial
 * year at a time. The content loads the chosen year's details through appModel and lists them.
 * Setting selectedIndex opens the edit dialog: -1 adds a property and an index edits that row. The
 * edit dialog holds one state per field. Its body edits those states, and Save validates them into
 * a copy of the detail and passes it to onSave. onSave persists the detail and closes the dialog,
 * while a validation failure is shown as text under the form. The list is read again when the year
 * changes or submitFlow emits.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

/**
 * Closing this dialog is the only path back to the caller; it reports that through onDone.
 */
@Composable
fun ManagePropertyDetailsDialog(
	appModel: AppModel,
	businessId: String,
	onDone: () -> Unit,
) = showAppDialog(
	title = "Manage Foreign Properties",
	width = 800.dp,
	height = 700.dp,
	onDismiss = onDone,
) {
	ManagePropertyDetailsContent(appModel, businessId)
}

@Composable
fun EditForeignPropertyDetailDialog(
	details: List<ForeignPropertyDetail>,
	editIndex: Int,
	isNewProperty: Boolean,
	onSave: (ForeignPropertyDetail) -> Unit,
	onDismiss: () -> Unit,
) {
	// Any index outside the list, including the -1 used for adding, falls back to a default
	// ForeignPropertyDetail, so adding and editing share one path.
	val detail = details.getOrElse(editIndex) { ForeignPropertyDetail() }
	// Every field state is keyed on detail, so all of them start again from the stored values when
	// a different detail is passed in.
	val propertyNameState = remember(detail) { mutableStateOf(detail.propertyName) }
	val countryState = remember(detail) { mutableStateOf(detail.getCountry()) }
	// The "no longer active" checkbox starts ticked only when the stored end date is non-blank.
	val hasEndDateState = remember(detail) { mutableStateOf(!detail.endDate.isNullOrBlank()) }
	val endDateState = remember(detail) { mutableStateOf(detail.endDate) }
	val endReasonState = remember(detail) { mutableStateOf(detail.endReason) }
	val errorState = remember(detail) { mutableStateOf("") }
	val title = if (editIndex < 0) "Add New Property" else "Edit Property"
	// These strings are both the radio labels and the exact values stored as endReason.
	val reasons = listOf("disposal", "no-longer-renting-property-out")
	// The body receives this flag rather than the isNewProperty parameter, so the country field is
	// editable only when editIndex is negative.
	val isNew = editIndex < 0
	// Clicking outside does not close this dialog, so typed values are not discarded by a stray
	// click.
	showAppDialog(
		title = title,
		width = 600.dp,
		height = 800.dp,
		dismissOnClickOutside = false,
		onDismiss = onDismiss,
		actions = {
			EditDialogButtons(
				onDismiss = onDismiss,
				endDateState = endDateState,
				endReasonState = endReasonState,
				countryState = countryState,
				propertyNameState = propertyNameState,
				list = details,
				detail = detail,
				onSave = onSave,
				errorState = errorState,
			)
		},
	) {
		EditDialogBody(
			propertyNameState = propertyNameState,
			countryState = countryState,
			isNewProperty = isNew,
			endDateState = endDateState,
			hasEndDateState = hasEndDateState,
			reasons = reasons,
			endReasonState = endReasonState,
			errorState = errorState,
		)
	}
}

/**
 * Save does not close the dialog by itself. It closes only when the onSave callback clears the
 * caller's selection. On a validation failure the dialog stays open and shows the error.
 */
@Composable
private fun EditDialogButtons(
	onDismiss: () -> Unit,
	endDateState: MutableState<String?>,
	endReasonState: MutableState<String?>,
	countryState: MutableState<String>,
	propertyNameState: MutableState<String>,
	list: List<ForeignPropertyDetail>,
	detail: ForeignPropertyDetail,
	onSave: (ForeignPropertyDetail) -> Unit,
	errorState: MutableState<String>,
) {
	Row(
		modifier = Modifier.fillMaxWidth().padding(16.dp),
		horizontalArrangement = Arrangement.End,
		verticalAlignment = Alignment.Top,
	) {
		dialogButton("Cancel", onClick = onDismiss)
		Spacer(modifier = Modifier.width(24.dp))
		dialogButton("Save") {
			onSaveClicked(
				list = list,
				detail = detail,
				endDateState = endDateState,
				endReasonState = endReasonState,
				countryState = countryState,
				propertyNameState = propertyNameState,
				onSave = onSave,
				errorState = errorState,
			)
		}
		Spacer(modifier = Modifier.width(24.dp))
	}
}

@Suppress("LongParameterList")
@Composable
private fun EditDialogBody(
	propertyNameState: MutableState<String>,
	countryState: MutableState<String>,
	isNewProperty: Boolean,
	endDateState: MutableState<String?>,
	hasEndDateState: MutableState<Boolean>,
	reasons: List<String>,
	endReasonState: MutableState<String?>,
	errorState: MutableState<String>,
) {
	Column(
		modifier = Modifier.fillMaxSize().padding(24.dp),
		verticalArrangement = Arrangement.spacedBy(24.dp),
		horizontalAlignment = Alignment.Start,
	) {
		// The name is stored as typed; trimming happens only during validation.
		OutlinedTextField(
			value = propertyNameState.value,
			onValueChange = { propertyNameState.value = it },
			modifier = Modifier.fillMaxWidth(),
			label = FieldLabels.PropertyName(),
			singleLine = true,
		)
		// When editing, this field is disabled, so validation has to resolve whatever getCountry()
		// produced.
		OutlinedTextField(
			value = countryState.value,
			onValueChange = { countryState.value = it },
			modifier = Modifier.fillMaxWidth(),
			enabled = isNewProperty,
			label = FieldLabels.CountryCode(),
			singleLine = true,
		)
		// End date and end reason can be edited only on existing properties.
		if (!isNewProperty) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text("Rental No longer active")
				Spacer(modifier = Modifier.width(12.dp))
				Checkbox(
					checked = hasEndDateState.value,
					onCheckedChange = {
						hasEndDateState.value = it
						if (!it) {
							// Unticking clears both values, so validation sees neither and saves
							// nulls. Ticking again starts from empty fields.
							endDateState.value = null
							endReasonState.value = null
						}
					},
				)
			}
			if (hasEndDateState.value) {
				// A null end date shows as an empty field. Validation later turns a blank entry
				// back into null.
				OutlinedTextField(
					value = endDateState.value ?: "",
					onValueChange = { endDateState.value = it },
					modifier = Modifier.fillMaxWidth(),
					label = FieldLabels.EndDate(),
					singleLine = true,
				)
				Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
					Text("End reason")
					reasons.forEach { reason ->
						Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
							// A reason can be unselected only by unticking the checkbox, which
							// clears it.
							RadioButton(
								selected = endReasonState.value == reason,
								onClick = { endReasonState.value = reason },
							)
							Spacer(modifier = Modifier.width(8.dp))
							Text(reason)
						}
					}
				}
			}
		}
		// This text is always laid out, but it is empty until onSaveClicked records a failure
		// message.
		Text(text = errorState.value, color = MaterialTheme.colorScheme.error)
	}
}

private fun onSaveClicked(
	list: List<ForeignPropertyDetail>,
	detail: ForeignPropertyDetail,
	endDateState: MutableState<String?>,
	endReasonState: MutableState<String?>,
	countryState: MutableState<String>,
	propertyNameState: MutableState<String>,
	onSave: (ForeignPropertyDetail) -> Unit,
	errorState: MutableState<String>,
) {
	val result = validateForeignPropertyDetail(
		list = list,
		detail = detail,
		endDateState = endDateState,
		endReasonState = endReasonState,
		countryState = countryState,
		propertyNameState = propertyNameState,
	)
	// A failure without a message falls back to the generic text, so the error line never ends up
	// blank after a failed save.
	result.onSuccess { validatedDetail ->
		onSave(validatedDetail)
	}.onFailure { failure ->
		errorState.value = failure.message ?: "Failed to save property details."
	}
}

/**
 * The checks run in a fixed order: country, then name, then uniqueness, then the end date. Only
 * the first failure is reported, so an unknown country hides a blank name.
 */
@Suppress("ReturnCount")
private fun validateForeignPropertyDetail(
	list: List<ForeignPropertyDetail>,
	detail: ForeignPropertyDetail,
	endDateState: MutableState<String?>,
	endReasonState: MutableState<String?>,
	countryState: MutableState<String>,
	propertyNameState: MutableState<String>,
): Result<ForeignPropertyDetail> {
	// Surrounding whitespace is dropped and blank input becomes null, so "  " is treated the same
	// as no end date.
	val endDate = endDateState.value?.trim()?.takeIf { it.isNotEmpty() }
	val endReason = endReasonState.value?.trim()?.takeIf { it.isNotEmpty() }
	val rawCountry = countryState.value.trim()
	// Three-letter input is matched against the ISO alpha-3 code, anything else against the other form
	val country = Country.all().firstOrNull { c ->
		if (rawCountry.length == 3) {
			// For example, "fra" matches the code FRA because case is ignored. A three-letter
			// input never goes to the name comparison.
			c.code(CountryCode.b.iso3166_alpha3).equals(rawCountry, ignoreCase = true)
		} else {
			CountryCodes.displayName(c).equals(rawCountry, ignoreCase = true)
		}
	}
	// The stored code is always the alpha-3 form, whether the user typed a code or a name.
	val countryCode = country?.code(CountryCode.b.iso3166_alpha3)
		?: return Result.failure(IllegalArgumentException("Country not recognised"))
	if (propertyNameState.value.isBlank()) {
		return Result.failure(IllegalArgumentException("Property name must be set"))
	}
	// The propertyId check stops the detail being edited from clashing with itself. For example,
	// saving "flat 1" is rejected when a different property named "Flat 1" exists with the same
	// country code. The names already in the list are compared without trimming.
	if (list.any { it.propertyName.equals(propertyNameState.value.trim(), ignoreCase = true) && it.countryCode == countryCode && it.propertyId != detail.propertyId }) {
		return Result.failure(IllegalArgumentException("Property name must be unique for country"))
	}
	if (endDate != null) {
		// The regex checks only the shape of the date. A date such as 2026-02-30 passes it, but
		// LocalDate.parse then rejects it.
		if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(endDate)) {
			return Result.failure(IllegalArgumentException("End date must be YYYY-MM-DD format"))
		} else if (runCatching { LocalDate.parse(endDate) }.isFailure) {
			return Result.failure(IllegalArgumentException("End date is invalid for YYYY-MM-DD format"))
		}
	} else if (endReason != null) {
		// An end reason is only accepted together with an end date
		return Result.failure(IllegalArgumentException("End date must be specified"))
	}
	// copy keeps every field that isn't set here, such as propertyId, from the detail being
	// edited.
	return Result.success(detail.copy(
		propertyName = propertyNameState.value.trim(),
		countryCode = countryCode,
		endDate = endDate,
		endReason = endReason,
	))
}

/**
 * For example, 2026 gives "2026-27". 2099 gives "2099-00", because 2100 % 100 is 0.
 */
private fun Int.formatFinancialYear(): String = "%d-%02d".format(this, (this + 1) % 100)

// The tax year starts on 6 April, so earlier dates belong to the previous year's tax year
private fun LocalDate.financialYearOf(): Int = if (this < LocalDate(year, 4, 6)) year - 1 else year

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManagePropertyDetailsContent(
	appModel: AppModel,
	businessId: String,
) {
	// If there is no active account, save is called with an empty nino.
	val account = appModel.activeAccount().collectAsState()
	// null means no dialog is open, -1 means a property is being added, and 0 or more is the index
	// of the row being edited.
	val selectedIndex = remember { mutableStateOf<Int?>(null) }
	// For example, on 1 May 2027 the current financial year is 2027, which gives ["2027-28",
	// "2026-27"]. Any earlier date is clamped to the single entry "2026-27". The list is computed
	// once, so it does not change if the app stays open past 6 April.
	val years = remember {
		val currentYear = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.financialYearOf()
		(max(2026, currentYear) downTo 2026).map { it.formatFinancialYear() }
	}
	// The newest year is selected by default.
	val financialYear = remember { mutableStateOf(years.first()) }
	// The properties of the year chosen here (the businesses hold the account's year's), read again as a save goes to
	// HMRC and once HMRC has taken it; empty until first read.
	val saveProgress by appModel.submitFlow.collectAsState(null)
	// Until the first read finishes, the list is empty, so "No foreign properties found." shows
	// briefly.
	val foreignPropertyDetails by produceState(emptyList<ForeignPropertyDetail>(), financialYear.value, saveProgress) {
		value = appModel.foreignPropertyDetails(businessId, financialYear.value)
	}
	var yearExpanded by remember { mutableStateOf(false) }
	selectedIndex.value?.let { editIndex ->
		val isNewProperty = editIndex < 0
		// The detail is saved under the year selected at the moment of saving, and clearing
		// selectedIndex closes the dialog.
		EditForeignPropertyDetailDialog(
			details = foreignPropertyDetails,
			editIndex = editIndex,
			isNewProperty = isNewProperty,
			onSave = { detail ->
				appModel.saveForeignPropertyDetail(account.value?.nino ?: "", businessId, financialYear.value, detail)
				selectedIndex.value = null
			},
			onDismiss = {
				selectedIndex.value = null
			},
		)
	}

	Box(modifier = Modifier.fillMaxSize()) {
		Column(
			modifier = Modifier.fillMaxSize().padding(16.dp),
			verticalArrangement = Arrangement.SpaceAround,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically,
			) {
				Text(
					"Foreign Property Status",
					color = MaterialTheme.colorScheme.onSurface,
					fontSize = 24.sp,
					fontWeight = FontWeight.SemiBold,
				)
				ExposedDropdownMenuBox(
					expanded = yearExpanded,
					onExpandedChange = { yearExpanded = !yearExpanded },
				) {
					val selectedYear = financialYear.value
					// The field is read-only, so the year changes only through the menu items
					// below.
					OutlinedTextField(
						value = selectedYear,
						onValueChange = {},
						modifier = Modifier.menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable),
						readOnly = true,
						label = FieldLabels.FinancialYear(),
						trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = yearExpanded) },
						singleLine = true,
						colors = OutlinedTextFieldDefaults.colors(),
					)
					ExposedDropdownMenu(
						expanded = yearExpanded,
						onDismissRequest = { yearExpanded = false },
					) {
						years.forEach { year ->
							DropdownMenuItem(
								text = { Text(year) },
								onClick = {
									financialYear.value = year
									yearExpanded = false
								},
							)
						}
					}
				}
			}
			if (foreignPropertyDetails.isEmpty()) {
				Text(
					"No foreign properties found.",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyLarge,
				)
			} else {
				LazyColumn(
					modifier = Modifier.fillMaxWidth().weight(1f),
					contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
					verticalArrangement = Arrangement.spacedBy(12.dp),
				) {
					// The index is part of the key, so two rows with the same name and country
					// code still get distinct keys.
					itemsIndexed(
						items = foreignPropertyDetails,
						key = { index, it -> "${it.propertyName}:${it.countryCode}:$index" },
					) { index, it ->
						PropertyItemContent(foreignPropertyDetails, selectedIndex).PropertyItem(this, index)
					}
				}
			}
			// -1 is outside the list, so the edit dialog starts from a default detail with the
			// country field editable.
			OutlinedButton(
				onClick = { selectedIndex.value = -1 },
				modifier = Modifier.fillMaxWidth(),
				content = FieldLabels.AddNewProperty(),
			)
		}
	}
}
