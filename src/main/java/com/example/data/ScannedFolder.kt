/*
 * Record of a scanned folder, whose lastScanned defaults to creation time in epoch milliseconds.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class ScannedFolder(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val folderUri: String,
    val folderName: String,
    val trackCount: Int = 0,
    val lastScanned: Long = System.currentTimeMillis()
)
