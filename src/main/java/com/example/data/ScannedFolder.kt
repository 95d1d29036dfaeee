/*
 * Record of a scanned folder, whose lastScanned defaults to creation time in epoch milliseconds.
 */
package com.example.data

data class ScannedFolder(
    val id: Int = 0,
    val folderUri: String,
    val folderName: String,
    val trackCount: Int = 0,
    val lastScanned: Long = System.currentTimeMillis()
)
