/*
 * Supplies the app's Material 3 theme and its standard dialog frame. AppTheme picks one of two
 * fixed colour schemes built from AppColors, following the system dark setting unless the caller
 * overrides it, and installs it with the shared typography. Composables inside it, such as
 * showAppDialog and dialogButton, take colours, shapes and text styles from that MaterialTheme, so
 * they must run within AppTheme to look as intended. showAppDialog stacks a title area, a weighted
 * content column and an action row inside a platform Dialog.
 */
package unnamed

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource

/**
 * Built once when the file loads and shared by every recomposition; each listed Material role
 * takes its light AppColors value, and roles not listed keep the library defaults.
 */
private val lightColorScheme = lightColorScheme(
    primary = AppColors.primaryLight,
    inversePrimary = AppColors.inversePrimaryLight,
    onPrimary = AppColors.onPrimaryLight,
    primaryContainer = AppColors.primaryContainerLight,
    onPrimaryContainer = AppColors.onPrimaryContainerLight,
    secondary = AppColors.secondaryLight,
    inverseSurface = AppColors.inverseSurfaceLight,
    onSecondary = AppColors.onSecondaryLight,
    secondaryContainer = AppColors.secondaryContainerLight,
    onSecondaryContainer = AppColors.onSecondaryContainerLight,
    tertiary = AppColors.tertiaryLight,
    onTertiary = AppColors.onTertiaryLight,
    tertiaryContainer = AppColors.tertiaryContainerLight,
    onTertiaryContainer = AppColors.onTertiaryContainerLight,
    error = AppColors.errorLight,
    onError = AppColors.onErrorLight,
    errorContainer = AppColors.errorContainerLight,
    onErrorContainer = AppColors.onErrorContainerLight,
    background = AppColors.backgroundLight,
    onBackground = AppColors.onBackgroundLight,
    surface = AppColors.surfaceLight,
    onSurface = AppColors.onSurfaceLight,
    surfaceVariant = AppColors.surfaceVariantLight,
    onSurfaceVariant = AppColors.onSurfaceVariantLight,
    surfaceTint = AppColors.surfaceTintLight,
    inverseOnSurface = AppColors.inverseOnSurfaceLight,
    outline = AppColors.outlineLight,
    outlineVariant = AppColors.outlineVariantLight,
    scrim = AppColors.scrimLight,
)

/**
 * Mirrors the light scheme role for role, using the dark AppColors values.
 */
private val darkColorScheme = darkColorScheme(
    primary = AppColors.primaryDark,
    inversePrimary = AppColors.inversePrimaryDark,
    onPrimary = AppColors.onPrimaryDark,
    primaryContainer = AppColors.primaryContainerDark,
    onPrimaryContainer = AppColors.onPrimaryContainerDark,
    secondary = AppColors.secondaryDark,
    inverseSurface = AppColors.inverseSurfaceDark,
    onSecondary = AppColors.onSecondaryDark,
    secondaryContainer = AppColors.secondaryContainerDark,
    onSecondaryContainer = AppColors.onSecondaryContainerDark,
    tertiary = AppColors.tertiaryDark,
    onTertiary = AppColors.onTertiaryDark,
    tertiaryContainer = AppColors.tertiaryContainerDark,
    onTertiaryContainer = AppColors.onTertiaryContainerDark,
    error = AppColors.errorDark,
    onError = AppColors.onErrorDark,
    errorContainer = AppColors.errorContainerDark,
    onErrorContainer = AppColors.onErrorContainerDark,
    background = AppColors.backgroundDark,
    onBackground = AppColors.onBackgroundDark,
    surface = AppColors.surfaceDark,
    onSurface = AppColors.onSurfaceDark,
    surfaceVariant = AppColors.surfaceVariantDark,
    onSurfaceVariant = AppColors.onSurfaceVariantDark,
    surfaceTint = AppColors.surfaceTintDark,
    inverseOnSurface = AppColors.inverseOnSurfaceDark,
    outline = AppColors.outlineDark,
    outlineVariant = AppColors.outlineVariantDark,
    scrim = AppColors.scrimDark,
)

/**
 * darkTheme defaults to the system setting at composition time, so a theme change in the OS
 * recomposes with the other scheme.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) darkColorScheme else lightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
        typography = typography
    )
}

/**
 * The dialog frame the screens open: a title row, the content filling the middle, and an action
 * row. titleContent, when given, replaces the plain title text; actions, when not given, is a
 * single Close button that calls onDismiss (pass an empty lambda for no action row). width and
 * height are upper bounds: a smaller window shrinks the dialog.
 */
@Composable
fun showAppDialog(
    title: String,
    titleContent: (@Composable () -> Unit)? = null,
    width: Dp = 800.dp,
    height: Dp = 600.dp,
    dismissOnClickOutside: Boolean = true,
    onDismiss: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth is off so the platform's dialog width does not override the
    // Surface's own width bound.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside, usePlatformDefaultWidth = false)
    ) {
        // Max bounds come before fillMaxSize, so the dialog fills the window up to 800 by 600 by
        // default and shrinks with a smaller window.
        Surface(
            modifier = Modifier.widthIn(max = width).heightIn(max = height).fillMaxSize(),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp
        ) {
            Column {
                // The start inset is wider than the end one, leaving room on the right for any
                // custom titleContent controls.
                Box(Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
                    if (titleContent != null) titleContent()
                    else Text(title, style = MaterialTheme.typography.titleLarge)
                }
                // weight(1f) gives content all height left after the title and action rows, which
                // keeps the actions pinned to the bottom edge.
                Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) { content() }
                // A supplied actions lambda replaces the whole row including its padding and right
                // alignment, so callers lay out their own Row.
                if (actions != null) actions()
                else Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                    // The default row holds only a Close button wired to the same onDismiss as
                    // outside clicks and back presses.
                    dialogButton(stringResource(Res.string.close), onClick = onDismiss)
                }
            }
        }
    }
}

/**
 * Wraps a Material Button with a single Text label; enabled false greys it and blocks onClick.
 */
@Composable
fun dialogButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled) { Text(text) }
}

/** Label of the button that closes a dialog without acting. */
val DialogCancel: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.cancel)) }
