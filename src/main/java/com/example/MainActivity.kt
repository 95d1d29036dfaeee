/*
 * The launcher activity: the logo over the list of playlists, in the palette of the chosen theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.AppViewModel
import com.example.ui.PlaylistCardContent
import com.example.ui.components.AuralisLogo

/**
 * Shows the logo over the playlists, coloured by the theme in the view model, and redraws when the
 * theme, animation setting or playlists change.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate builds the view model on first use and keeps it across
     * configuration changes of this activity.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Each flow is collected only while the activity is at least started; each new value
            // recomposes this content.
            val themeId by viewModel.themeId.collectAsStateWithLifecycle()
            val animations by viewModel.animations.collectAsStateWithLifecycle()
            val playlists by viewModel.playlists.collectAsStateWithLifecycle()
            // The palette is looked up again on each recomposition, so a new themeId changes every
            // colour below.
            val themeColors = viewModel.getThemeColors(themeId)
            Column(
                Modifier.fillMaxSize().background(themeColors.primaryBg).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The pulse follows the animations setting, and the glow uses the theme's accent.
                AuralisLogo(pulseEnabled = animations, glowColor = themeColors.accent)
                LazyColumn(Modifier.fillMaxWidth()) {
                    // Keys must be unique in a LazyColumn, or Compose throws; playlist ids are
                    // primary keys, so each card keeps its state when the list changes.
                    items(playlists, key = { it.id }) { playlist ->
                        Card(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            colors = CardDefaults.cardColors(containerColor = themeColors.cardBg)
                        ) {
                            // The card's content also gets the view model, for actions on this
                            // playlist.
                            PlaylistCardContent(themeColors, viewModel, playlist)
                        }
                    }
                }
            }
        }
    }
}
