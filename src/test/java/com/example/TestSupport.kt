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

/** Steps the paused main looper (and Robolectric's clock) until [cond] holds. */
fun idleUntil(maxIterations: Int = 500, cond: () -> Boolean) {
    repeat(maxIterations) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        Thread.sleep(10)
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
