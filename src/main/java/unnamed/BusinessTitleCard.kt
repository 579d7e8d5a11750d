/*
 * Draws a business tab's header as a card holding a single row: the title, two view toggles, an
 * optional property button and a details button. The view mode indexes the two labels. The
 * selected label is drawn as a filled button whose click does nothing, so onSelectViewMode fires
 * only for a change of view. The details button stays disabled until the extended business detail
 * is present.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A business tab's header: the business type and trading name, the choice of view (0 the quarterly submissions,
 * 1 the end-of-year adjustments), the business details and, for foreign property, the management of its properties.
 */
@Composable
fun BusinessTitleCard(
    viewMode: Int,
    headerBusinessName: String,
    businessDetailEx: BusinessDetailExtended?,
    onSelectViewMode: (Int) -> Unit,
    onShowBusinessDetail: () -> Unit,
    onManagePropertyDetails: (() -> Unit)? = null
) {
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank trading name counts as none. For example, header "A" with trading name "  "
            // shows just "A", not "A:  ".
            val tradingName = businessDetailEx?.businessDetail?.tradingName?.takeIf { it.isNotBlank() }
            // The title takes the row's spare width, keeping the buttons at their own widths on
            // the right.
            TitleLarge(if (tradingName != null) "$headerBusinessName: $tradingName" else headerBusinessName, Modifier.weight(1f))
            // Index 0 is quarterly updates and 1 is end of year; any other viewMode leaves both
            // outlined and clickable.
            listOf("Quarterly Updates", "End of Year").forEachIndexed { mode, label ->
                if (mode == viewMode) {
                    Button(onClick = { }, modifier = Modifier.width(180.dp)) { Text(label) }
                } else {
                    OutlinedButton(onClick = { onSelectViewMode(mode) }, modifier = Modifier.width(180.dp)) { Text(label) }
                }
            }
            // The property management button appears only when a handler is passed.
            if (onManagePropertyDetails != null) {
                OutlinedButton(onClick = onManagePropertyDetails, content = BusinessTitleCardLambdas.titleTextLambda)
            }
            OutlinedButton(onClick = onShowBusinessDetail, enabled = businessDetailEx != null, content = BusinessTitleCardLambdas.subtitleTextLambda)
        }
    }
}
