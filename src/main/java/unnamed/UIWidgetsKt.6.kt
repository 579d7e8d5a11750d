package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a 1dp vertical line along the right edge of the scope.
private fun drawRightEdge(color: Color, scope: DrawScope) {
    // The stroke is centred on x = width, so half of it falls past the right edge; 1dp is 2px at
    // density 2.
    scope.drawLine(
        color = color,
        start = Offset(scope.size.width, 0.0f),
        end = Offset(scope.size.width, scope.size.height),
        strokeWidth = with(scope) { 1.dp.toPx() }
    )
}

// Draws a 1dp horizontal line along the bottom edge of the scope.
private fun drawBottomEdge(color: Color, scope: DrawScope) {
    // The stroke is centred on y = height, so half of it falls below the bottom edge.
    scope.drawLine(
        color = color,
        start = Offset(0.0f, scope.size.height),
        end = Offset(scope.size.width, scope.size.height),
        strokeWidth = with(scope) { 1.dp.toPx() }
    )
}
