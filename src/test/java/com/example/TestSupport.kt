package com.example

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuralisDatabase
import com.example.data.Track
import com.example.ui.AppViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** AppViewModel made by the framework's factory, as `by viewModels()` makes it; [clear] ends it. */
class ViewModelHost {
    private val store = ViewModelStore()
    val vm: AppViewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]

    /** Ends the view model and empties the database, which outlives the test (one per process). */
    fun clear() {
        store.clear()
        runBlocking(Dispatchers.IO) { AuralisDatabase.getDatabase(app).clearAllTables() }
    }
}

/**
 * Steps the paused main looper (and Robolectric's clock) by [stepMillis] until [cond] holds,
 * sleeping half a step between steps so that background threads run.
 */
fun idleUntil(maxIterations: Int = 500, stepMillis: Long = 20, cond: () -> Boolean) {
    repeat(maxIterations) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        if (cond()) return
        Thread.sleep(stepMillis / 2)
    }
    error("condition not met after $maxIterations iterations")
}

/** Collects the flow, as a screen would, until its value meets [cond]. */
fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T {
    val job = CoroutineScope(Dispatchers.Main).launch { collect {} }
    try {
        idleUntil { cond(value) }
    } finally {
        job.cancel()
    }
    return value
}

fun track(path: String, title: String? = path, artist: String? = null, album: String? = null, sampleRate: Int = 44100, bits: Int = 16, added: Long = 0L) =
    Track(filePath = path, title = title, artist = artist, album = album, sampleRateHz = sampleRate, bitDepth = bits, dateAdded = added)

fun insert(vararg tracks: Track): List<Int> = runBlocking {
    tracks.map { AuralisDatabase.getDatabase(app).trackDao().insertTrack(it).toInt() }
}

/** A mono 16-bit 44.1 kHz WAV tone of [seconds], written with javax.sound.sampled. */
fun writeWav(file: java.io.File, seconds: Double): java.io.File {
    val rate = 44_100f
    val frames = (rate * seconds).toInt()
    val pcm = ByteArray(frames * 2)
    for (i in 0 until frames) {
        val s = (Math.sin(2 * Math.PI * 440 * i / rate) * 8000).toInt()
        pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
    }
    file.parentFile.mkdirs()
    val stream = javax.sound.sampled.AudioInputStream(pcm.inputStream(), javax.sound.sampled.AudioFormat(rate, 16, 1, true, false), frames.toLong())
    javax.sound.sampled.AudioSystem.write(stream, javax.sound.sampled.AudioFileFormat.Type.WAVE, file)
    return file
}
