package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong
import kotlinx.datetime.LocalDate
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

@Composable
private fun CodingOutItemRow(
    type: UnderpaymentKind,
    item: CodingOutUnderpayments.Item,
    enabled: Boolean,
    onEdit: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The six text weights add up to 1.0, so they share the width left after the fixed 90dp
        // edit column.
        Text(type.label, modifier = Modifier.weight(0.25f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.id?.toString() ?: "-", modifier = Modifier.weight(0.16f), maxLines = 1)
        Text(item.relatedTaxYear ?: "-", modifier = Modifier.weight(0.12f))
        Text(item.source.sourceName(), modifier = Modifier.weight(0.08f))
        Text(
            item.submittedOn?.let { DateFormatter.format(it) } ?: "-",
            modifier = Modifier.weight(0.19f),
        )
        // Two decimals with grouping, e.g. 1234.5 -> "£1,234.50".
        Text(
            "\u00a3%,.2f".format(item.amount),
            modifier = Modifier.weight(0.2f),
            textAlign = TextAlign.End,
            fontWeight = FontWeight.SemiBold,
        )
        // The box stays in place even with no button, so the columns still line up in rows without
        // an id.
        Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.Center) {
            if (item.id != null) {
                TextButton(
                    onClick = onEdit,
                    enabled = enabled,
                ) {
                    Text("Edit")
                }
            }
        }
    }
}

@Composable
private fun CodingOutErrorText(what: String, error: Throwable) {
    Text(
        "Failed to get $what: ${error.message ?: error}",
        color = MaterialTheme.colorScheme.error,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Unknown source codes are shown as they are.
 */
private fun String?.sourceName(): String =
    when (this) {
        "hmrcHeld" -> "HMRC"
        "user" -> "You"
        null -> "-"
        else -> this
    }

/**
 * Accepts input like "£1,234.56" by stripping commas and the pound sign first. Blank, negative or
 * non-numeric input gives null.
 */
private fun parseAmount(raw: String): Double? {
    val cleaned = raw.replace(",", "").replace("\u00a3", "").trim()
    val parsed = cleaned.toDoubleOrNull() ?: return null
    // Amounts above 99,999,999,999.99 are rejected rather than clamped.
    if (parsed !in 0.0..99_999_999_999.99) return null
    // Rounds to whole pence, e.g. 1234.567 -> 123456.7 -> 123457 -> 1234.57.
    val rounded = (parsed * 100).roundToLong() / 100.0
    return rounded
}

private fun taxYearEndDate(taxYear: String): String? {
    val year = taxYear.substringBefore('-').toIntOrNull() ?: return null
    // Uses the year before the first '-', e.g. "2023-24" -> 2023 -> "2024-12-30". Gives null when
    // that prefix is not an integer.
    return LocalDate(year + 1, 12, 30).toString()
}

// Helper functions to read/write state properties
private fun codingOutState(state: State<CodingOutState>): CodingOutState = state.value
private fun stringValue(state: State<String>): String = state.value
private fun booleanValue(state: MutableState<Boolean>): Boolean = state.value
private fun setBooleanValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun optAction(state: MutableState<OptAction?>): OptAction? = state.value
private fun setOptAction(state: MutableState<OptAction?>, value: OptAction?) { state.value = value }
private fun codingOutEntry(state: MutableState<CodingOutEntry?>): CodingOutEntry? = state.value
private fun setCodingOutEntry(state: MutableState<CodingOutEntry?>, value: CodingOutEntry?) { state.value = value }
