/*
 * Defines the app's fixed palette as Compose colors. Theme.kt maps several into the Material color
 * scheme, but FarmGood, FarmBrightSuccess and the selected, success and busy card colors are not
 * part of that scheme.
 */
package com.meltavel.onboarding.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB, and the leading FF alpha makes every color fully opaque.
 */
val FarmGreen = Color(0xFF23452E)

val FarmGreenDark = Color(0xFF173120)

val FarmLeaf = Color(0xFF4A7755)

val FarmField = Color(0xFFF2F6EF)

val FarmAccent = Color(0xFFC4832A)

val FarmGood = Color(0xFF2E7D32)

val FarmBrightSuccess = Color(0xFF00C853)

val FarmWarn = Color(0xFFB23A2A)

val FarmNeutral = Color(0xFF5F6B62)

val FarmMutedCard = Color(0xFFF8FAF7)

val FarmSelectedCard = Color(0xFFEAF3EC)

val FarmSuccessCard = Color(0xFFE3FCEB)

val FarmBusyCard = Color(0xFFFFF4E5)

val FarmWhite = Color(0xFFFFFFFF)
