package com.example.agriflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The scheme in force; MainActivity provides darkColors or lightColors by the user's choice. */
val localAgriColors = staticCompositionLocalOf { AgriTheme.darkColors }

/** A text size of [size] sp, scaled by the current scheme's fontScale. */
@Composable
fun getScaledSp(size: Int): TextUnit = (size * AgriTheme.colors.fontScale).sp

/** The weight that the current scheme draws [weight] with: the light scheme one step heavier. */
@Composable
fun getBoosted(weight: FontWeight): FontWeight =
    if (AgriTheme.colors.isDark) weight else FontWeight((weight.weight + 100).coerceAtMost(1000))

object AgriTheme {
    // Brand Colors
    private val Slate950 = Color(0xFF0F1115) // Deep Dark Background
    private val Slate900 = Color(0xFF1E293B) // Soft Surface
    private val Slate400 = Color(0xFF94A3B8) // Slate-400 (Secondary Text)
    
    private val PaperWhite = Color(0xFFF1F5F9) // Off-white background
    private val SurfaceWhite = Color(0xFFFFFFFF) // Card Surface
    private val TextBlack = Color(0xFF000000)
    private val TextGrey = Color(0xFF334155)
    private val BorderGrey = Color(0xFF94A3B8) // Slate-400 for light theme

    val emerald500 = Color(0xFF10B981) // Primary Green (Tailwind Emerald-500)
    val cyan600 = Color(0xFF0891B2) // Cyan-600
    val amber600 = Color(0xFFD97706) // Amber-600
    val rose500 = Color(0xFFF43F5E) // Rose-500

    /**
     * The surface, input and border colors use alpha, so on screen they blend with whatever lies
     * beneath. A border at 0.05 alpha stays faint white over any background.
     */
    val darkColors = AgriColorScheme(
        background = Slate950,
        surface = Slate900.copy(alpha = 0.6f),
        textPrimary = Color.White,
        textSecondary = Slate400,
        primary = emerald500,
        secondary = cyan600,
        warning = amber600,
        error = rose500,
        inputBg = Slate950.copy(alpha = 0.5f),
        border = Color.White.copy(alpha = 0.05f),
        isDark = true,
        fontScale = 1.0f
    )

    /**
     * The light theme uses darker accent shades than the dark theme's emerald, cyan, amber and
     * rose. It also raises fontScale to 1.2.
     */
    val lightColors = AgriColorScheme(
        background = PaperWhite,
        surface = SurfaceWhite,
        textPrimary = TextBlack,
        textSecondary = TextGrey,
        primary = Color(0xFF047857),
        secondary = Color(0xFF0E7490),
        warning = Color(0xFFB45309),
        error = Color(0xFFBE123C),
        inputBg = Color.White,
        border = BorderGrey,
        isDark = false,
        fontScale = 1.2f
    )

    /**
     * Reads whatever scheme localAgriColors currently provides, so it works only inside a
     * composition, and the result follows the nearest provider rather than a fixed palette.
     */
    val colors: AgriColorScheme
        @Composable
        get() = localAgriColors.current
}
