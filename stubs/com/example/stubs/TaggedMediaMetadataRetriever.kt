/*
 * Stand-in for the device's android.media.MediaMetadataRetriever (a Robolectric shadow registered
 * in robolectric.properties for every run): answers from the opened file itself, its real tags,
 * duration, bitrate and embedded picture, as read by the jaudiotagger library.
 */
package com.example.stubs

import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.roundToLong
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class TaggedMediaMetadataRetriever {
    private var audio: AudioFile? = null

    @Implementation
    fun setDataSource(fd: FileDescriptor) {
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
        // the library reads files, and takes their format from their extension: tell it from the first bytes
        val bytes = FileInputStream(fd).readBytes()
        val head = String(bytes.copyOf(12), Charsets.ISO_8859_1)
        // A head not listed here goes to the library as mp3, whereas the device's retriever
        // recognizes more formats from the content.
        val extension = when {
            head.startsWith("RIFF") -> "wav"
            head.startsWith("fLaC") -> "flac"
            head.startsWith("OggS") -> "ogg"
            head.startsWith("FORM") -> "aif"
            head.startsWith("ftyp", 4) -> "m4a"
            else -> "mp3"
        }
        val copy = File.createTempFile("retriever", ".$extension")
        try {
            copy.writeBytes(bytes)
            audio = AudioFileIO.read(copy)
        } catch (e: Exception) {
            throw IllegalArgumentException("not a readable audio file", e)
        } finally {
            copy.delete()
        }
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        val audio = audio ?: return null
        fun tag(key: FieldKey) = audio.tag?.getFirst(key)?.takeIf { it.isNotEmpty() }
        // Only these six keys answer here and all others give null, whereas the device's retriever
        // also answers keys such as MIME type and sample rate.
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_TITLE -> tag(FieldKey.TITLE)
            MediaMetadataRetriever.METADATA_KEY_ARTIST -> tag(FieldKey.ARTIST)
            MediaMetadataRetriever.METADATA_KEY_ALBUM -> tag(FieldKey.ALBUM)
            MediaMetadataRetriever.METADATA_KEY_GENRE -> tag(FieldKey.GENRE)
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (audio.audioHeader.preciseTrackLength * 1000).roundToLong().toString()
            MediaMetadataRetriever.METADATA_KEY_BITRATE -> (audio.audioHeader.bitRateAsNumber * 1000).toString()
            else -> null
        }
    }

    @Implementation
    fun getEmbeddedPicture(): ByteArray? = audio?.tag?.firstArtwork?.binaryData

    @Implementation
    fun release() {
        audio = null
    }
}
