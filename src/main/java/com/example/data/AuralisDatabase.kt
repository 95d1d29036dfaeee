/*
 * The app's Room database: tracks, scanned folders, playlists and their track links.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * exportSchema = false writes no schema file; changing an entity needs a higher version and a
 * migration, or Room will not open the existing database.
 */
@Database(
    entities = [Track::class, ScannedFolder::class, Playlist::class, PlaylistTrack::class],
    version = 1,
    exportSchema = false
)
abstract class AuralisDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun folderDao(): FolderDao
    abstract fun playlistDao(): PlaylistDao

    companion object {
        /**
         * Volatile, so a value set inside the lock is seen by other threads' first unlocked read.
         */
        @Volatile
        private var INSTANCE: AuralisDatabase? = null

        // One instance per process
        fun getDatabase(context: Context): AuralisDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock: two threads that both saw null build only one
                // instance. The application context is kept, not the caller's.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AuralisDatabase::class.java, "auralis_database")
                    .build().also { INSTANCE = it }
            }
    }
}
