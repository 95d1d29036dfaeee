/*
 * One audio file of the library, identified by its document URI, with its tags, its technical
 * details, and the favourite flag and play statistics that the smart collections read.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracks")
data class Track(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val filePath: String,
    val title: String?,
    val artist: String?,
    val album: String?,
    val genre: String? = null,
    val duration: Long = 0L,
    val format: String = "",
    val bitrateKbps: Int = 0,
    val sampleRateHz: Int = 0,
    val bitDepth: Int = 0,
    val fileSize: Long = 0L,
    val dateAdded: Long = System.currentTimeMillis(),
    val isFavorite: Boolean = false,
    val playCount: Int = 0,
    val lastPlayed: Long = 0L
)
