/*
 * Holds one palette of ten colors, grouped as backgrounds, accents, text tones and badge colors.
 */
package com.example.ui

import androidx.compose.ui.graphics.Color

data class ThemeColors(
    val primaryBg: Color,
    val surfaceBg: Color,
    val cardBg: Color,
    val accent: Color,
    val accentSecondary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val badgeBg: Color,
    val badgeText: Color
)
