/*
 * Playlists, their track links, and the track count that follows the links.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY name COLLATE NOCASE")
    fun getAllPlaylists(): Flow<List<Playlist>>

    // In the order the tracks were added
    @Query(
        "SELECT tracks.* FROM playlist_tracks INNER JOIN tracks ON tracks.id = playlist_tracks.trackId " +
            "WHERE playlist_tracks.playlistId = :playlistId ORDER BY playlist_tracks.id"
    )
    fun getPlaylistTracks(playlistId: Int): Flow<List<Track>>

    @Insert
    suspend fun insertPlaylist(playlist: Playlist): Long

    // Its links go with it (foreign key cascade)
    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun deletePlaylist(playlistId: Int)

    @Insert
    suspend fun insertPlaylistTrack(playlistTrack: PlaylistTrack): Long

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeTrackFromPlaylist(playlistId: Int, trackId: Int)

    @Query("UPDATE playlists SET trackCount = (SELECT COUNT(*) FROM playlist_tracks WHERE playlistId = :playlistId) WHERE id = :playlistId")
    suspend fun updatePlaylistTrackCount(playlistId: Int)
}
