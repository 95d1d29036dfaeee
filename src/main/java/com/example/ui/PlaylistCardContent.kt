/*
 * Draws one playlist row inside a column: a tinted list icon, the playlist's name and track count,
 * and a trailing icon button whose click handler is built from the view model and the playlist.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.Playlist

@Composable
internal fun ColumnScope.PlaylistCardContent(themeColors: ThemeColors, viewModel: AppViewModel, playlist: Playlist) {
    // The row fills the width with 16dp padding, and its children are centred vertically so the
    // 36dp icon lines up with the two text lines.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.List, contentDescription = null, Modifier.size(36.dp), tint = themeColors.accent)
        Spacer(Modifier.width(16.dp))
        // Weight 1f gives the text column all the width left after the icon, spacer and button,
        // which keeps the button at the row's end.
        Column(Modifier.weight(1f)) {
            Text(playlist.name, color = themeColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${playlist.trackCount} tracks", color = themeColors.textSecondary, fontSize = 12.sp)
        }
        // The handler is remembered per viewModel and playlist, so the same object survives
        // recomposition and is rebuilt only when either one changes.
        IconButton(onClick = remember(viewModel, playlist) { PlaylistsItemOnClick(viewModel, playlist) }) {
            PlaylistActionIcon(themeColors)
        }
    }
}
