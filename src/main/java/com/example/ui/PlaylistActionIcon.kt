/*
 * The icon inside a playlist card's trailing button: delete, tinted from the palette.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PlaylistActionIcon(themeColors: ThemeColors) {
    Icon(Icons.Default.Delete, contentDescription = "Delete playlist", tint = themeColors.textSecondary)
}
