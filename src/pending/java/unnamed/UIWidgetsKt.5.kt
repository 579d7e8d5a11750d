package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations

@Composable
private fun HeaderIconButton(icon: ImageVector, content: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = icon,
            contentDescription = content,
        )
    }
}

// Draws a thin line just inside the bottom edge of the drawing area.
private fun DrawScope.drawHorizontalLine(colour: ULong) {
    // The line sits half a pixel above the bottom edge so the stroke stays inside the drawing
    // bounds instead of straddling the edge.
    drawLine(
        color = Color(colour),
        start = Offset(0f, size.height - 0.5f),
        end = Offset(size.width, size.height - 0.5f),
        strokeWidth = 0.5.dp.toPx()
    )
}

/**
 * Each chip passes a copy of km with one flag flipped to onChange. km itself is never changed
 * here, so the caller must store the new value for the chip to update.
 */
@Composable
private fun dataTitleChipButtonsRow(
    sourceList: List<String>,
    km: DisplayControl,
    onChange: (DisplayControl) -> Unit,
    excludeList: List<String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every branch toggles showFilePath. Only the label differs: a single source is shown by
        // its own name, while zero or several sources show "Sources".
        when {
            sourceList.isEmpty() -> {
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text("Sources") })
            }
            sourceList.size == 1 -> {
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text(sourceList[0]) })
            }
            else -> {
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text("Sources") })
            }
        }
        Spacer(Modifier.width(0.dp))
        // Scope can be toggled only while excludeList is empty.
        FilterChip(selected = km.showGreyed, onClick = { onChange(km.copy(showGreyed = !km.showGreyed)) }, enabled = excludeList.isEmpty(), label = { Text("Scope") })
        Spacer(Modifier.width(0.dp))
        FilterChip(selected = km.showUnchanged, onClick = { onChange(km.copy(showUnchanged = !km.showUnchanged)) }, label = { Text("Diffs") })
        Spacer(Modifier.width(0.dp))
        FilterChip(selected = km.showSheetName, onClick = { onChange(km.copy(showSheetName = !km.showSheetName)) }, label = { Text("Labels") })
    }
}

// A label cell: an outlined button when a section to navigate to is given, plain text otherwise.
private fun makeLabel(
    label: String,
    colour: Color,
    nav: NavSection?,
    onNavigate: ((NavSection) -> Unit)?
): @Composable () -> Unit =
    if (nav != null) {
        {
            // With a null onNavigate the button still shows but a click does nothing.
            OutlinedButton(
                onClick = { onNavigate?.invoke(nav) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
            ) {
                // The button text is ellipsized because fillMaxWidth bounds it, while the
                // plain-text form is not.
                Text(
                    text = label,
                    color = colour,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    } else {
        {
            Text(
                text = label,
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

private fun niObsCell(detail: IEReturnDetail, colour: Color): @Composable () -> Unit = {
    Text(
        text = "Quarter ${detail.quarter} ${detail.state}",
        color = colour,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * An open obligation shows its due date in place of the status description. Both forms are two
 * lines.
 */
private fun vatObsCell(obligation: VatObligations.VatObligation, colour: Color): @Composable () -> Unit =
    if (obligation.isFulfilled) {
        {
            Text(
                text = "${obligation.period}\n${obligation.statusDescription}",
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    } else {
        {
            Text(
                text = "${obligation.period}\nOpen: due by ${obligation.dueBy}",
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
