/*
 * Links one track to one playlist by their ids, with id defaulting to 0.
 */
package com.example.data

data class PlaylistTrack(
    val id: Int = 0,
    val playlistId: Int,
    val trackId: Int
)
