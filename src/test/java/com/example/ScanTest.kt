/*
 * Robolectric tests of folder scans through the view model and the repository. setUp registers a
 * stub documents provider and fills Music with a tagged WAV, an untagged one, one in a subfolder,
 * a text file and an empty .wav. The tests then scan that tree URI and check what is stored,
 * rescans after files change or the folder goes missing, removing the folder, and reading embedded
 * artwork.
 */
package com.example

import android.os.Environment
import com.example.data.AuralisRepository
import com.example.stubs.ExternalStorageDocumentsProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val host by lazy { ViewModelHost() }
    private val vm by lazy { host.vm }
    private val music by lazy { File(Environment.getExternalStorageDirectory(), "Music") }
    /**
     * Test bytes stored as the artwork's data with mime type image/png and compared back byte for
     * byte.
     */
    private val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @Before
    fun setUp() {
        // Registers the provider under its authority, so treeUri("Music") resolves to the Music
        // folder.
        Robolectric.buildContentProvider(ExternalStorageDocumentsProvider::class.java).create(ExternalStorageDocumentsProvider.AUTHORITY)
        // Starts each test from a folder holding only the files below.
        music.deleteRecursively()
        // Writes title, artist, album, genre and the artwork into the WAV with jaudiotagger;
        // commit saves them to the file.
        AudioFileIO.read(writeWav(File(music, "sunrise.wav"), 1.0)).apply {
            tag = tagOrCreateAndSetDefault
            tag.setField(FieldKey.TITLE, "Sunrise")
            tag.setField(FieldKey.ARTIST, "Ana")
            tag.setField(FieldKey.ALBUM, "Morning")
            tag.setField(FieldKey.GENRE, "Ambient")
            tag.setField(ArtworkFactory.getNew().apply { binaryData = picture; mimeType = "image/png" })
            commit()
        }
        writeWav(File(music, "plain_song.wav"), 0.5)
        writeWav(File(music, "sub/deep.wav"), 0.5)
        File(music, "notes.txt").writeText("not audio")
        // A zero-byte .wav, which is counted by the scan but gives no track.
        File(music, "empty.wav").writeBytes(ByteArray(0))
    }

    @After
    fun tearDown() = host.clear()

    /**
     * Waits for the scan to start and then to end; waiting for false alone could return before it
     * starts.
     */
    private fun scanMusic() {
        vm.startFolderScan(ExternalStorageDocumentsProvider.treeUri("Music"))
        vm.isScanning.await { it }
        vm.isScanning.await { !it }
    }

    @Test
    fun scanStoresTagsOrFileNameFallbacksAndCountsTheFolder() {
        val seen = mutableListOf<String>()
        // An unconfined collector records each file name the scan reports as it runs.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { vm.scanCurrentFile.collect { seen += it } }
        scanMusic()
        job.cancel()
        // Four .wav files are counted, the empty one among them, and the text file is not counted;
        // only three tracks are stored.
        assertEquals(4, vm.scanProgress.value)
        assertEquals(4, vm.scanTotal.value)
        // The current-file name is cleared when the scan ends.
        assertEquals("", vm.scanCurrentFile.value)
        assertTrue(seen.toString(), seen.any { it.endsWith(".wav") })

        val tracks = vm.allTracks.await { it.size == 3 }.associateBy { it.title }
        val sunrise = tracks.getValue("Sunrise")
        assertEquals(listOf("Ana", "Morning", "Ambient"), listOf(sunrise.artist, sunrise.album, sunrise.genre))
        assertEquals(1000L, sunrise.duration)
        assertEquals(listOf("WAV", 705, 192000, 32), listOf(sunrise.format, sunrise.bitrateKbps, sunrise.sampleRateHz, sunrise.bitDepth))
        assertEquals(File(music, "sunrise.wav").length(), sunrise.fileSize)
        val plain = tracks.getValue("plain_song")
        // Without tags, the title is the file name without its extension, artist and album are
        // placeholder strings, and genre stays null.
        assertEquals(listOf("Unknown Artist", "Unknown Album", null), listOf(plain.artist, plain.album, plain.genre))
        assertEquals(setOf("Sunrise", "plain_song", "deep"), tracks.keys)

        val folder = vm.folders.await { it.isNotEmpty() }.single()
        // The folder's count is 4, as in the scan progress, not the 3 stored tracks.
        assertEquals("Music" to 4, folder.folderName to folder.trackCount)

        // a second scan finds every file known and stores nothing new
        val inserted = mutableListOf<Int>()
        runBlocking {
            // Scans again through the repository itself, to read the new-track count that
            // onComplete reports.
            vm.repository.scanFolder(ExternalStorageDocumentsProvider.treeUri("Music"), object : AuralisRepository.ScanProgressListener {
                override fun onProgress(scanned: Int, total: Int, currentFile: String) {}
                override fun onComplete(newTracksCount: Int) { inserted += newTracksCount }
            })
        }
        assertEquals(listOf(0), inserted)
        // The same ids as after the first scan: known files are kept, not stored again.
        assertEquals(tracks.values.map { it.id }.toSet(), vm.allTracks.await { true }.map { it.id }.toSet())
        assertEquals(1, vm.folders.await { true }.size)
    }

    @Test
    fun rescanAddsNewFilesAndDropsDeletedOnes() {
        scanMusic()
        vm.allTracks.await { it.size == 3 }
        writeWav(File(music, "sub/later.wav"), 0.5)
        File(music, "plain_song.wav").delete()
        vm.triggerRescan()
        // plain_song is dropped and later is added; the folder count stays 4: sunrise, deep, later
        // and the empty file.
        val titles = vm.allTracks.await { list -> list.map { it.title }.toSet() == setOf("Sunrise", "deep", "later") }
        assertEquals(3, titles.size)
        vm.folders.await { it.singleOrNull()?.trackCount == 4 }
    }

    @Test
    fun rescanKeepsTheTracksOfAFolderThatCannotBeRead() {
        scanMusic()
        vm.toggleFavorite(vm.allTracks.await { it.size == 3 }.single { it.title == "Sunrise" })
        vm.favoriteTracks.await { it.size == 1 }
        val away = File(music.parentFile, "Music.away")
        // With the folder renamed, the tree cannot be read; the rescan must keep the tracks, their
        // favourite flag and the folder's count.
        assertTrue(music.renameTo(away)) // the storage that holds the folder is absent
        vm.triggerRescan()
        vm.isScanning.await { !it }
        val tracks = runBlocking { vm.repository.allTracks.first() }
        assertEquals(setOf("Sunrise", "plain_song", "deep"), tracks.map { it.title }.toSet())
        assertTrue(tracks.single { it.title == "Sunrise" }.isFavorite)
        assertEquals(4, runBlocking { vm.repository.allFolders.first() }.single().trackCount)
    }

    @Test
    fun removingTheLastFolderEmptiesTheLibrary() {
        scanMusic()
        vm.allTracks.await { it.size == 3 }
        vm.removeScannedFolder(vm.folders.await { it.isNotEmpty() }.single())
        vm.folders.await { it.isEmpty() }
        vm.allTracks.await { it.isEmpty() }
    }

    @Test
    fun embeddedArtworkIsReadFromTheFile() {
        scanMusic()
        val tracks = vm.allTracks.await { it.size == 3 }.associateBy { it.title }
        assertArrayEquals(picture, runBlocking { vm.repository.getEmbeddedArtwork(tracks.getValue("Sunrise").filePath) })
        // A file without embedded artwork gives null.
        assertNull(runBlocking { vm.repository.getEmbeddedArtwork(tracks.getValue("plain_song").filePath) })
    }
}
