package unnamed

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at top level so each recomposition reuses the same scheme. Colour roles not passed
 * here keep the Material 3 light defaults.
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
 * Dark counterpart of the light scheme, with the same roles set. Roles left out keep the Material
 * 3 dark defaults.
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
 * Wraps content in MaterialTheme with the app colours and typography. darkTheme defaults to the
 * system setting, read during composition; callers can pass a fixed value to force one scheme.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) darkColorScheme else lightColorScheme

    // typography is the shared top-level value, so every themed screen gets the same titleLarge
    // override.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
        typography = typography
    )
}
