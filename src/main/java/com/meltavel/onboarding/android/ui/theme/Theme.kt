/*
 * Builds one light Material 3 color scheme from the palette and wraps content in MaterialTheme
 * with it, so descendant composables read these colors through MaterialTheme.colorScheme.
 */
package com.meltavel.onboarding.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep lightColorScheme defaults, and each on-role is the content color drawn
 * over its paired role.
 */
private val FarmColorScheme = lightColorScheme(
    primary = FarmGreen,
    onPrimary = FarmWhite,
    secondary = FarmAccent,
    onSecondary = FarmWhite,
    tertiary = FarmLeaf,
    background = FarmField,
    onBackground = FarmGreenDark,
    surface = FarmWhite,
    onSurface = FarmGreenDark,
    surfaceVariant = FarmMutedCard,
    onSurfaceVariant = FarmNeutral,
    error = FarmWarn,
    onError = FarmWhite,
)

/**
 * Applies the same light scheme whatever the system dark-mode setting.
 */
@Composable
fun MeltaVelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FarmColorScheme,
        content = content,
    )
}
