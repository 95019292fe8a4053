/*
 * Groups the colours of a glass-style theme into one read-only value, with an isDark flag, so a
 * light or a dark set can be passed around as a single object.
 */
package com.valtara.appmercado.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Fields cover the background and orb colours, top/bottom pairs for plain and elevated glass, a
 * specular start/end pair, three text levels, eight accent hues, and chip, surface, input,
 * divider, border and shadow colours.
 */
data class GlassPalette(
    val isDark: Boolean,
    val backgroundBase: Color,
    val orbPrimary: Color,
    val orbSecondary: Color,
    val orbAccent: Color,
    val glassTop: Color,
    val glassBottom: Color,
    val glassElevatedTop: Color,
    val glassElevatedBottom: Color,
    val specularStart: Color,
    val specularEnd: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accentBlue: Color,
    val accentGreen: Color,
    val accentAmber: Color,
    val accentCoral: Color,
    val accentMint: Color,
    val accentLavender: Color,
    val accentRose: Color,
    val accentPurple: Color,
    val chipBg: Color,
    val surface: Color,
    val inputBg: Color,
    val dividerColor: Color,
    val border: Color,
    val shadowColor: Color
)
