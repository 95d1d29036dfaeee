/*
 * Click handler of a playlist card's trailing button: deletes that playlist.
 */
package com.example.ui

import com.example.data.Playlist

internal class PlaylistsItemOnClick(
    private val viewModel: AppViewModel, private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() = viewModel.deletePlaylist(playlist.id)
}
