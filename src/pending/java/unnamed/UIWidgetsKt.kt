package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

// Must be provided by an enclosing CompositionLocalProvider; reading it otherwise fails.
val LocalPrintControl: ProvidableCompositionLocal<PrintControl> = staticCompositionLocalOf { noValue() }

@Composable
fun TitleLarge(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier = modifier,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun TitleMedium(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier = modifier,
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
    )
}

/**
 * Title sits above the error text, both start-aligned, with an 8dp gap.
 */
@Composable
fun ErrorSection(title: String, error: String, modifier: Modifier = Modifier) {
    Column(
        modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TitleMedium(title)
        Spacer(Modifier.height(8.dp))
        Text(error, color = AppColors.swatch12)
    }
}

/**
 * Same style as TitleLarge, but tinted with the theme's primary color.
 */
@Composable
fun StatusText(s: String, modifier: Modifier = Modifier) {
    Text(
        s,
        modifier,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Returns a composable lambda rather than drawing, so callers can pass it as a content slot;
 * string resources are read only when the lambda runs inside composition.
 */
fun actionPanel(
    helpSubmitText: String = "",
    successButtKey: String = "SUBMIT",
    buttLabel: String = "Send to HMRC",
    isSubmitButtonEnabled: Boolean = true,
    clickSubmit: () -> Unit = {},
    newReportButtonClick: (() -> Unit)? = null,
    backButtonClick: () -> Unit = {},
): @Composable () -> Unit = {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.grid_1),
        verticalArrangement = Arrangement.Top,
    ) {
        // The new-report button is shown only when newReportButtonClick is non-null.
        if (newReportButtonClick != null) {
            NavigationButton(
                stringResource(Res.string.start_new_report),
                backButtonClick
            )
        }
        // The submit button is always shown; isSubmitButtonEnabled only toggles whether it can be
        // pressed.
        MinorActionButton(
            buttLabel,
            successButtKey,
            isSubmitButtonEnabled,
            clickSubmit,
            helpSubmitText
        )
    }
}

/**
 * Default for LocalPrintControl: reading it without a provider throws NotImplementedError at the
 * first read.
 */
private fun noValue(): PrintControl {
    throw NotImplementedError("you have not established that old value")
}
