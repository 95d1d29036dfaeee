/*
 * The folders that the user chose to scan.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * COLLATE NOCASE sorts "alpha" before "Beta"; the flow emits again whenever the folders table
     * changes.
     */
    @Query("SELECT * FROM folders ORDER BY folderName COLLATE NOCASE")
    fun getAllFolders(): Flow<List<ScannedFolder>>

    /**
     * Null when no folder has this URI.
     */
    @Query("SELECT * FROM folders WHERE folderUri = :folderUri LIMIT 1")
    suspend fun getFolderByUri(folderUri: String): ScannedFolder?

    @Insert
    suspend fun insertFolder(folder: ScannedFolder): Long

    /**
     * Room matches the row by its primary key; if no row matches, nothing changes.
     */
    @Update
    suspend fun updateFolder(folder: ScannedFolder)

    @Delete
    suspend fun deleteFolder(folder: ScannedFolder)
}
