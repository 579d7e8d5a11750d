package unnamed

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DialogHeaderActions(
    onPrint: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // With no print handler, neither the print button nor its spacer is shown, so the dismiss
        // button stands alone.
        if (onPrint != null) {
            HeaderIconButton(
                icon = Icons.Default.Print,
                label = "Print",
                onClick = onPrint
            )
            Spacer(Modifier.width(16.dp))
        }
        Button(
            onClick = onDismiss,
            content = DialogCancel
        )
    }
}

@Composable
private fun HeaderIconButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    TooltipArea(
        tooltip = { Text(label) }
    ) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = label)
        }
    }
}

// Draws a thin rule in the outline colour along the bottom of the row.
@Composable
private fun Modifier.rowRule(): Modifier {
    val color = MaterialTheme.colorScheme.outlineVariant
    return drawBehind {
        drawLine(color, Offset(0f, size.height), Offset(size.width, size.height))
    }
}

@Composable
private fun Modifier.rowHighlight(): Modifier {
    // Remembered so the same source feeds both hoverable and the hover state across
    // recompositions. A fresh one each time would lose the hover.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    val highlightColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

    // The rule is chained after the background, so it is drawn over the hover highlight. The
    // padding comes last, so the line sits at the outer bottom edge rather than inside the 1dp
    // gap.
    return this
        .hoverable(interactionSource)
        .then(
            if (isHovered) Modifier.background(highlightColor) else Modifier
        )
        .rowRule()
        .padding(vertical = 1.dp)
}

/**
 * Row showing a label on the left and its value on the right.
 */
@Composable
fun LabelledValue(label: String, value: String) {
    val style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .rowRule()
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = style
        )
        Text(
            text = value,
            fontWeight = FontWeight.Medium,
            style = style
        )
    }
}
