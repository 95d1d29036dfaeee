/*
 * Keeps a local music library in sync with user-chosen storage folders and exposes it as
 * database-backed flows. Each write runs on the IO dispatcher and goes through the track, folder
 * and playlist DAOs. scanFolder walks one folder tree depth-first, stores only files whose
 * document URI is not yet known, and inserts or updates that folder's row. A rescan repeats this
 * walk for every stored folder, then, once every folder could be listed, deletes every track that no
 * folder produced, so a folder must have been scanned once before rescans include it.
 */
package com.example.data

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Holds the context for content access and metadata reads, and takes all DAOs from the one
 * database passed in.
 */
class AuralisRepository(private val context: Context, val database: AuralisDatabase) {
    private val contentResolver: ContentResolver = context.contentResolver
    private val trackDao = database.trackDao()
    private val folderDao = database.folderDao()
    private val playlistDao = database.playlistDao()

    // ─── FLOWS ───
    val allTracks: Flow<List<Track>> = trackDao.getAllTracks()
    val favoriteTracks: Flow<List<Track>> = trackDao.getFavoriteTracks()
    val mostPlayedTracks: Flow<List<Track>> = trackDao.getMostPlayedTracks()
    val recentlyPlayedTracks: Flow<List<Track>> = trackDao.getRecentlyPlayedTracks()
    val lastAddedTracks: Flow<List<Track>> = trackDao.getLastAddedTracks()
    val hiResTracks: Flow<List<Track>> = trackDao.getHiResCollection()

    val allFolders: Flow<List<ScannedFolder>> = folderDao.getAllFolders()
    val allPlaylists: Flow<List<Playlist>> = playlistDao.getAllPlaylists()
    /**
     * Unlike the fields above, this builds a new flow on every call, scoped to the given playlist
     * id.
     */
    fun getPlaylistTracks(playlistId: Int): Flow<List<Track>> = playlistDao.getPlaylistTracks(playlistId)

    // ─── TRACK COMPLEX ACTIONS ───
    suspend fun setTrackFavorite(trackId: Int, isFav: Boolean) = withContext(Dispatchers.IO) {
        trackDao.setFavorite(trackId, isFav)
    }

    suspend fun recordTrackPlayed(trackId: Int) = withContext(Dispatchers.IO) {
        // Stamps the play with the current epoch time in milliseconds along with the count
        // increment.
        trackDao.incrementPlayCount(trackId, System.currentTimeMillis())
    }

    // ─── PLAYLIST ACTIONS ───
    suspend fun createPlaylist(name: String): Long = withContext(Dispatchers.IO) {
        // Returns the id the DAO reports for the new row.
        playlistDao.insertPlaylist(Playlist(name = name))
    }

    suspend fun deletePlaylist(playlistId: Int) = withContext(Dispatchers.IO) {
        playlistDao.deletePlaylist(playlistId)
    }

    suspend fun addTrackToPlaylist(playlistId: Int, trackId: Int) = withContext(Dispatchers.IO) {
        // The count is recomputed after the insert, so it already includes the new row; swapping
        // these two calls would leave the count one behind.
        playlistDao.insertPlaylistTrack(PlaylistTrack(playlistId = playlistId, trackId = trackId))
        playlistDao.updatePlaylistTrackCount(playlistId)
    }

    suspend fun removeTrackFromPlaylist(playlistId: Int, trackId: Int) = withContext(Dispatchers.IO) {
        playlistDao.removeTrackFromPlaylist(playlistId, trackId)
        // As with adding, the count is refreshed only after the removal so it matches the
        // remaining rows.
        playlistDao.updatePlaylistTrackCount(playlistId)
    }

    suspend fun removeFolder(folder: ScannedFolder) = withContext(Dispatchers.IO) {
        folderDao.deleteFolder(folder)
        // The rescan runs after the row is deleted, so tracks found only under the removed folder
        // are no longer collected and get deleted, unless another folder can't be listed now. If no
        // folder remains, every track is cleared.
        rescanAllFoldersInternal()
    }

    // ─── MEDIA SCANNING / FILL DATA ───
    interface ScanProgressListener {
        /**
         * Called once per discovered file, before that file is checked or read, with a 1-based
         * count.
         */
        fun onProgress(scanned: Int, total: Int, currentFile: String)
        /**
         * Receives only the number of newly inserted tracks, and 0 when the scan fails.
         */
        fun onComplete(newTracksCount: Int)
    }

    suspend fun scanFolder(treeUri: Uri, listener: ScanProgressListener?) = withContext(Dispatchers.IO) {
        try {
            // Take persistent read and write permission
            try {
                // A failed grant is logged and the scan still proceeds with whatever access the
                // URI gives now.
                contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                Log.e("AuralisScan", "Failed to persist permission: ${e.message}")
            }

            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val rootChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)

            // Gather folder name
            val folderDisplayName = getDocumentDisplayName(treeUri) ?: "Music Folder"

            // Find all audio files recursively
            val discoveredAudioUris = mutableListOf<Triple<Uri, String, Long>>() // Uri, name, size
            // The list is filled in place; a subfolder that fails to list is logged inside the
            // traversal and skipped.
            traverseChildrenUri(rootChildrenUri, treeUri, discoveredAudioUris)

            // The total counts every discovered file, including known ones and ones later
            // rejected. For example, 10 files with 3 already stored and 1 of zero duration give a
            // total of 10 and 6 inserted tracks, and the folder row records 10.
            val total = discoveredAudioUris.size
            var scannedCount = 0
            var insertedCount = 0

            val currentScannedTrackIds = mutableListOf<Int>()

            for ((fileUri, fileName, fileSize) in discoveredAudioUris) {
                scannedCount++
                listener?.onProgress(scannedCount, total, fileName)

                // Check if track already exists in DB
                val existing = trackDao.getTrackByPath(fileUri.toString())
                // A track's identity is its document URI string, so a file seen before is neither
                // re-read nor updated.
                if (existing != null) {
                    currentScannedTrackIds.add(existing.id)
                    continue
                }

                // Extract Metadata
                val trackFromMeta = extractMetadata(fileUri, fileName, fileSize)
                // A null result, such as a zero-length or unreadable file, leaves the file out of
                // the library entirely.
                if (trackFromMeta != null) {
                    val insertedId = trackDao.insertTrack(trackFromMeta)
                    currentScannedTrackIds.add(insertedId.toInt())
                    insertedCount++
                }
            }

            // Store/Update Folder entry
            val existingFolder = folderDao.getFolderByUri(treeUri.toString())
            if (existingFolder == null) {
                folderDao.insertFolder(
                    ScannedFolder(
                        folderUri = treeUri.toString(),
                        folderName = folderDisplayName,
                        trackCount = total
                    )
                )
            } else {
                // An existing row keeps its id and name; only the count and the scan time change.
                folderDao.updateFolder(
                    existingFolder.copy(trackCount = total, lastScanned = System.currentTimeMillis())
                )
            }

            listener?.onComplete(insertedCount)
        } catch (e: Exception) {
            // Tracks inserted before the failure stay stored, and the listener still gets a
            // completion call, with 0 inserted.
            Log.e("AuralisScan", "Scanned error: ${e.message}", e)
            listener?.onComplete(0)
        }
    }

    suspend fun rescanAllFolders() = withContext(Dispatchers.IO) {
        rescanAllFoldersInternal()
    }

    /**
     * Callers must already be on a background dispatcher; both public entry points wrap this call
     * in the IO dispatcher.
     */
    private suspend fun rescanAllFoldersInternal() {
        val folders = mutableListOf<ScannedFolder>()
        // The rows are read with a raw query rather than the folder flow, so this sees the table
        // as it is now. Columns are looked up by name and throw if one is missing.
        val cursor = database.query("SELECT * FROM folders", null)
        if (cursor.moveToFirst()) {
            do {
                folders.add(
                    ScannedFolder(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        folderUri = cursor.getString(cursor.getColumnIndexOrThrow("folderUri")),
                        folderName = cursor.getString(cursor.getColumnIndexOrThrow("folderName")),
                        trackCount = cursor.getInt(cursor.getColumnIndexOrThrow("trackCount")),
                        lastScanned = cursor.getLong(cursor.getColumnIndexOrThrow("lastScanned"))
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()

        // Collects ids across all folders, so a track reached from any folder survives the
        // cleanup.
        val allScannedIds = mutableListOf<Int>()
        var allListed = true
        for (folder in folders) {
            val treeUri = Uri.parse(folder.folderUri)
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val rootChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
            val discoveredAudioUris = mutableListOf<Triple<Uri, String, Long>>()
            val listed = traverseChildrenUri(rootChildrenUri, treeUri, discoveredAudioUris)
            allListed = allListed && listed

            for ((fileUri, fileName, fileSize) in discoveredAudioUris) {
                val existing = trackDao.getTrackByPath(fileUri.toString())
                if (existing != null) {
                    allScannedIds.add(existing.id)
                } else {
                    val newTrack = extractMetadata(fileUri, fileName, fileSize)
                    if (newTrack != null) {
                        val inserted = trackDao.insertTrack(newTrack)
                        allScannedIds.add(inserted.toInt())
                    }
                }
            }
            // The folder count is set to the number of files discovered, as in scanFolder; a folder
            // that could not be listed in full keeps its row as it was.
            if (listed) folderDao.updateFolder(
                folder.copy(trackCount = discoveredAudioUris.size, lastScanned = System.currentTimeMillis())
            )
        }

        // A folder that could not be listed in full, such as one on absent storage, has not given
        // all its ids, so nothing is deleted until a rescan reads every folder.
        if (!allListed) return

        // Cleanup deleted
        if (allScannedIds.isNotEmpty()) {
            trackDao.deleteTracksNotIn(allScannedIds)
        } else {
            // With no ids at all, for example after the last folder is removed or when every
            // folder is empty, the whole track table is cleared.
            trackDao.clearTracks()
        }
    }

    /**
     * Recursive depth-first walk that appends one URI, name and size entry per accepted file.
     * Every child id is resolved against the same tree URI so the resulting URIs stay within the
     * granted tree. Returns false when any listing in the tree could not be read.
     */
    private fun traverseChildrenUri(
        childrenUri: Uri,
        treeUri: Uri,
        outList: MutableList<Triple<Uri, String, Long>>
    ): Boolean {
        val projections = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE
        )
        var listed = true
        var cursor: Cursor? = null
        try {
            // A null cursor, as for absent storage, is an unreadable listing: it adds nothing.
            cursor = contentResolver.query(childrenUri, projections, null, null, null) ?: return false
            while (cursor.moveToNext()) {
                // Columns are read by position, so these indexes must follow the projection order
                // above.
                val docId = cursor.getString(0)
                val mimeType = cursor.getString(1)
                val name = cursor.getString(2) ?: "Unknown"
                val size = cursor.getLong(3)

                // Directories are recursed into. Any other entry is kept only if its MIME type is
                // non-null and either starts with audio/ or its name has a known audio extension,
                // so an entry with a null MIME type is skipped even when it is named like an audio
                // file.
                if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // Recurse into subfolder
                    val subChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
                    listed = traverseChildrenUri(subChildrenUri, treeUri, outList) && listed
                } else if (mimeType != null && (mimeType.startsWith("audio/") || isAudioExtension(name))) {
                    // Build file URI
                    val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    outList.add(Triple(fileUri, name, size))
                }
            }
        } catch (e: Exception) {
            Log.e("AuralisScan", "Recursive traverse error: ${e.message}")
            listed = false
        } finally {
            cursor?.close()
        }
        return listed
    }

    private fun isAudioExtension(name: String): Boolean {
        // Only the text after the last dot counts, lowercased: "Song.FLAC" gives "flac" and
        // matches, while a name without a dot gives an empty string and never matches.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in listOf("mp3", "flac", "wav", "m4a", "aac", "ogg", "opus", "aiff", "alac", "dsf", "dff", "wma")
    }

    /**
     * Falls back to the URI's last path segment when the query fails or returns no row, but
     * returns the stored value as is when a row exists, even if it is null, in which case
     * scanFolder uses its default name.
     */
    private fun getDocumentDisplayName(uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return cursor.getString(0)
            }
        } catch (e: Exception) {
            Log.e("AuralisScan", "Display name query failed: ${e.message}")
        } finally {
            cursor?.close()
        }
        return uri.lastPathSegment
    }

    /**
     * Returns null when no descriptor can be opened, when the duration is missing or not positive,
     * or on any exception. The retriever is released in every case.
     */
    private fun extractMetadata(fileUri: Uri, fileName: String, fileSize: Long): Track? {
        val retriever = MediaMetadataRetriever()
        return try {
            context.contentResolver.openFileDescriptor(fileUri, "r")?.use { pfd ->
                retriever.setDataSource(pfd.fileDescriptor)

                // The fallback title drops only the last extension, so "track.01.flac" becomes
                // "track.01".
                val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    ?: fileName.substringBeforeLast('.')
                val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: "Unknown Artist"
                val albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: "Unknown Album"
                val genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val duration = durationStr?.toLongOrNull() ?: 0L

                // Returning null from the use block makes it the function's result while the
                // descriptor is still closed.
                if (duration <= 0) return@use null // ignore zero duration

                // The format is the uppercased extension, for example "flac" becomes "FLAC", or
                // "Audio" when the name has no extension.
                val format = fileName.substringAfterLast('.', "").uppercase().let { if (it.isEmpty()) "Audio" else it }
                // The retriever's value is converted to kbps with integer division, so 320000
                // becomes 320, and a missing or non-numeric value falls back to 128.
                val bitrateKbps = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 128000) / 1000

                // Sample rate and bit depth estimated from the file extension
                val formatLower = format.lowercase()
                // Sample rate and bit depth come only from this extension table, never from the
                // file: "FLAC" maps to 96000 and 24, while "mp3" falls through to 44100 and 16.
                val sampleRate = when {
                    formatLower == "flac" -> 96000
                    formatLower == "wav" -> 192000
                    formatLower == "dsf" || formatLower == "dff" -> 2822400 // DSD
                    else -> 44100
                }
                val bitDepth = when {
                    formatLower == "flac" -> 24
                    formatLower == "wav" -> 32
                    formatLower == "dsf" || formatLower == "dff" -> 1 // DSD single bit
                    else -> 16
                }

                // The added date is set at first insertion only, since files already stored are
                // never rebuilt by either scan.
                Track(
                    filePath = fileUri.toString(),
                    title = title,
                    artist = artist,
                    album = albumName,
                    genre = genre,
                    duration = duration,
                    format = format,
                    bitrateKbps = bitrateKbps,
                    sampleRateHz = sampleRate,
                    bitDepth = bitDepth,
                    fileSize = fileSize,
                    dateAdded = System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            Log.e("AuralisScan", "Metadata extraction failed for $fileName: ${e.message}")
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * Returns the raw embedded picture bytes, or null when the file can't be opened, has no
     * picture, or throws. Failures are logged only at debug level.
     */
    suspend fun getEmbeddedArtwork(trackUriStr: String): ByteArray? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            val uri = Uri.parse(trackUriStr)
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                retriever.setDataSource(pfd.fileDescriptor)
                retriever.embeddedPicture
            }
        } catch (e: Exception) {
            Log.d("AuralisArtwork", "No embedded artwork found or extraction failing: ${e.message}")
            null
        } finally {
            retriever.release()
        }
    }
}
