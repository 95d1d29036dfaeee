/*
 * A named playlist; trackCount is kept in step with its links by the playlist DAO.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String,
    val trackCount: Int = 0
)
