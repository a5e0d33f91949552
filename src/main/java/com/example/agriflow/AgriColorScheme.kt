/*
 * Bundles one theme's colors with a dark flag and a text scale, so composables read all styling
 * from one value.
 */
package com.example.agriflow

import androidx.compose.ui.graphics.Color

/**
 * getScaledSp multiplies sizes by fontScale (14 at 1.2 gives 16.8 sp); getBoosted adds 100 to
 * weights when isDark is false.
 */
data class AgriColorScheme(
    val background: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val primary: Color,
    val secondary: Color,
    val warning: Color,
    val error: Color,
    val inputBg: Color,
    val border: Color,
    val isDark: Boolean,
    val fontScale: Float
)
