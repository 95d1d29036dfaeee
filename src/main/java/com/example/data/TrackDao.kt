/*
 * Track queries: the library and its smart collections as flows, and the writes that scanning,
 * favouriting and playback make.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Each Flow query runs again whenever the tracks table changes, so collectors see scans,
 * favourites and plays without asking.
 */
@Dao
interface TrackDao {
    @Query("SELECT * FROM tracks ORDER BY title COLLATE NOCASE")
    fun getAllTracks(): Flow<List<Track>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY title COLLATE NOCASE")
    fun getFavoriteTracks(): Flow<List<Track>>

    /**
     * Tracks never played are left out; tracks with equal counts have no set order.
     */
    @Query("SELECT * FROM tracks WHERE playCount > 0 ORDER BY playCount DESC")
    fun getMostPlayedTracks(): Flow<List<Track>>

    /**
     * lastPlayed 0 means never played, so those tracks are left out.
     */
    @Query("SELECT * FROM tracks WHERE lastPlayed > 0 ORDER BY lastPlayed DESC")
    fun getRecentlyPlayedTracks(): Flow<List<Track>>

    /**
     * Newest first: a track added at 3 comes before one added at 2.
     */
    @Query("SELECT * FROM tracks ORDER BY dateAdded DESC")
    fun getLastAddedTracks(): Flow<List<Track>>

    // Above CD quality: more than 44.1 kHz or more than 16 bits
    @Query("SELECT * FROM tracks WHERE sampleRateHz > 44100 OR bitDepth > 16 ORDER BY title COLLATE NOCASE")
    fun getHiResCollection(): Flow<List<Track>>

    /**
     * If no track has this id, nothing changes.
     */
    @Query("UPDATE tracks SET isFavorite = :isFavorite WHERE id = :trackId")
    suspend fun setFavorite(trackId: Int, isFavorite: Boolean)

    /**
     * The count is raised in SQL, so two calls add 2 without reading the row first.
     */
    @Query("UPDATE tracks SET playCount = playCount + 1, lastPlayed = :playedAt WHERE id = :trackId")
    suspend fun incrementPlayCount(trackId: Int, playedAt: Long)

    @Query("SELECT * FROM tracks WHERE filePath = :filePath LIMIT 1")
    suspend fun getTrackByPath(filePath: String): Track?

    @Query("SELECT * FROM tracks WHERE id = :trackId")
    suspend fun getTrackById(trackId: Int): Track?

    @Insert
    suspend fun insertTrack(track: Track): Long

    /**
     * In SQLite, NOT IN an empty list is true for every row, so an empty keepIds deletes every
     * track.
     */
    @Query("DELETE FROM tracks WHERE id NOT IN (:keepIds)")
    suspend fun deleteTracksNotIn(keepIds: List<Int>)

    /**
     * Deletes every track row, with no condition.
     */
    @Query("DELETE FROM tracks")
    suspend fun clearTracks()
}
