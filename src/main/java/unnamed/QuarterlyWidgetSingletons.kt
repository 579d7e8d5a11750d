/*
 * Holds fixed Text composables used as button and dialog labels, each created once and shared
 * through the object. The RowScope-typed ones can only be invoked inside a row scope, while the
 * plain ones can be invoked anywhere.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object QuarterlyWidgetSingletons {
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }
    
    val legalDeclarationLabel: @Composable () -> Unit = {
        Text(text = "Legal Declaration")
    }
    
    val submitLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Figures are correct, submit")
    }
    
    val okCheckLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK, I'll check")
    }
    
    val checkQuarterLabel: @Composable () -> Unit = {
        Text(text = "Check Quarter Figures")
    }
}
