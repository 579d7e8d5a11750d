package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Three-column row of label, value and source; hidden when greyed rows are not to be shown. */
@Composable
fun SourceValueRow(
    label: String,
    value: String,
    source: String,
    displayControl: DisplayControl
) {
    // A greyed row emits nothing unless showGreyed is set, so it takes no space in the layout.
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    val base = MaterialTheme.colorScheme.onSurface
    // Greyed rows are drawn at 55% opacity of the theme's onSurface colour; other rows are fully
    // opaque.
    val textColor = base.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = textColor)

    Row(
        modifier = rowHighlight(Modifier.fillMaxWidth()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights are relative: of 1020 parts, the label gets about 34%, the value about 25% and
        // the source about 41% of the row width.
        Text(
            label,
            modifier = Modifier.weight(350f),
            style = textStyle
        )

        // Value and source are end-aligned so their text lines up on the right edge of each
        // column.
        Text(
            value,
            modifier = Modifier.weight(250f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = textStyle
        )

        Text(
            source,
            modifier = Modifier.weight(420f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
}

/**
 * Label row in semi-bold italic, placed inside a fixed-width inner row.
 */
@Composable
fun SourceLabelRow(label: String, displayControl: DisplayControl) {
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    val base = MaterialTheme.colorScheme.onSurface
    val textColor = base.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label sits in a 600dp inner row, so its width stays the same whatever the outer
        // width.
        Row(
            modifier = Modifier.width(600.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, style = textStyle)
        }
    }
}
