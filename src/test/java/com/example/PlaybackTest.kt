/*
 * Robolectric tests of the player through the view model, on WAV files written for each test:
 * queue moves, empty and out-of-range queues, what happens at a track's end, the sleep timer, the
 * equalizer, the foreground service, and favouriting the current track. ExoPlayer works on its own
 * thread, so the tests step the clock with playUntil until the state they expect appears.
 * LONG-second tracks keep a track from ending while a test runs.
 */
package com.example

import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import com.example.data.Track
import com.example.playback.MediaPlaybackService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val host by lazy { ViewModelHost() }
    private val vm by lazy { host.vm }
    /**
     * The view model's PlayerManager; reading vm here builds the host.
     */
    private val player by lazy { vm.playerManager }

    @After
    fun tearDown() = host.clear()

    /**
     * Seconds of a track that must not end while a test runs: the host's audio output takes the
     * first half minute or so of a track at once, and plays the rest in about real time.
     */
    private val LONG = 120.0

    /** Tracks in the library for WAV files of the given lengths, in that order. */
    private fun library(vararg seconds: Double): List<Track> {
        val dir = File(app.filesDir, "music")
        val ids = insert(*seconds.mapIndexed { i, s ->
            track(Uri.fromFile(writeWav(File(dir, "t$i.wav"), s)).toString(), title = "t$i")
        }.toTypedArray())
        // Sorting by title returns the tracks in the order of the given lengths.
        return vm.allTracks.await { it.size == ids.size }.sortedBy { it.title }
    }

    /** Plays on: steps Robolectric's clock while ExoPlayer's thread runs, until [cond] holds. */
    private fun playUntil(cond: () -> Boolean) = idleUntil(maxIterations = 3000, stepMillis = 10, cond = cond)

    /**
     * Needs both the right current track and the playing flag.
     */
    private fun playing(track: Track) = player.currentTrack.value?.id == track.id && player.isPlaying.value

    @Test
    fun queueNextPreviousShufflePauseSeekAndVolume() {
        val (a, b, c) = library(LONG, LONG, LONG)
        // Starts at index 1, so b plays first.
        player.setQueue(listOf(a, b, c), 1)
        playUntil { playing(b) }
        player.next()
        assertEquals(2 to c, player.currentIndex.value to player.currentTrack.value)
        // Past the last track, next goes to index 0 even with repeat off.
        player.next() // wraps to the first
        assertEquals(0 to a, player.currentIndex.value to player.currentTrack.value)
        playUntil { playing(a) }
        player.previous() // repeat OFF at the first track: it restarts
        assertEquals(0 to 0L, player.currentIndex.value to player.currentPosition.value)
        // The first toggle goes from OFF to ALL; a second goes to ONE, whose value is 2.
        player.toggleRepeatMode() // ALL: from the first track to the last
        player.previous()
        assertEquals(2 to c, player.currentIndex.value to player.currentTrack.value)
        player.setQueue(listOf(a, b, c), 0)
        // Waits past 3.1 s of play, so that previous restarts the track instead of going back one.
        playUntil { player.exoPlayer.currentPosition > 3100 }
        player.previous() // past 3 s: the same track from its start
        assertEquals(a.id to 0L, player.currentTrack.value?.id to player.currentPosition.value)
        // Checks the player itself, not only the state flow, went back to the start.
        assertTrue(player.exoPlayer.currentPosition < 3000)

        player.pause(); playUntil { !player.isPlaying.value }
        player.togglePlayPause(); playUntil { player.isPlaying.value }
        player.togglePlayPause(); playUntil { !player.isPlaying.value }
        // A seek while paused, read back from the player and then from the flow.
        player.seekTo(1500)
        playUntil { player.exoPlayer.currentPosition == 1500L }
        assertEquals(1500L, player.currentPosition.value)

        player.toggleShuffle()
        player.next()
        playUntil { player.isPlaying.value }
        // With shuffle on, the queue flow may be reordered, so the check is that index and track
        // still agree, not which track came next.
        assertEquals(player.queue.value[player.currentIndex.value], player.currentTrack.value)

        // Volume is clamped to 0..1: 1.4 becomes 1, -0.5 becomes 0, and 0.3 is kept.
        player.setVolume(1.4f)
        assertEquals(1f to 1f, player.currentVolume.value to player.exoPlayer.volume)
        player.setVolume(-0.5f)
        assertEquals(0f, player.exoPlayer.volume)
        player.setVolume(0.3f)
        assertEquals(0.3f, player.exoPlayer.volume)
    }

    @Test
    fun queueEdgesPlayNothing() {
        player.next()
        player.previous()
        player.setQueue(emptyList(), 0)
        assertNull(player.currentTrack.value)
        assertEquals(0, player.currentIndex.value)
        val (a) = library(0.5)
        // A start index past the end leaves no current track but keeps the index as given.
        player.setQueue(listOf(a), 3)
        assertNull(player.currentTrack.value)
        assertEquals(3, player.currentIndex.value)
    }

    @Test
    fun trackEndRecordsThePlayThenRepeatsOneOrPlaysNext() {
        // a lasts 0.4 s, so it ends soon and playback moves on to b.
        val (a, b) = library(0.4, LONG)
        player.setQueue(listOf(a, b), 0)
        playUntil { player.currentIndex.value == 1 }
        // Pauses b at once, so that only a's play is recorded.
        player.pause()
        val played = vm.mostPlayedTracks.await { it.isNotEmpty() }.single()
        assertEquals(a.id to 1, played.id to played.playCount)
        assertEquals(listOf(a.id), vm.recentlyPlayedTracks.await { it.isNotEmpty() }.map { it.id })

        player.toggleRepeatMode(); player.toggleRepeatMode() // ONE
        assertEquals(2, player.repeatMode.value)
        // Jumps to 300 ms before b's end; with repeat ONE, b's end records a play and b stays
        // current at index 1.
        player.seekTo((LONG * 1000).toLong() - 300)
        player.togglePlayPause()
        vm.mostPlayedTracks.await { list -> list.any { it.id == b.id && it.playCount == 1 } }
        assertEquals(b.id, player.currentTrack.value?.id)
        assertEquals(1, player.currentIndex.value)
    }

    @Test
    fun sleepTimerCountsDownFadesPausesAndRestoresTheVolume() {
        val (a) = library(LONG)
        player.setVolume(0.8f)
        player.setQueue(listOf(a), 0)
        playUntil { player.isPlaying.value }
        // The minutes count down on the main looper, whose clock idleFor moves on.
        player.setSleepTimer(2)
        assertEquals(2, player.sleepTimeRemaining.value)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(1, player.sleepTimeRemaining.value)
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(0, player.sleepTimeRemaining.value)
        // When the count reaches zero the volume fades before the pause: 1 s later it is below 0.8
        // while still playing.
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(player.exoPlayer.volume < 0.8f)
        assertTrue(player.exoPlayer.playWhenReady)
        looper.idleFor(Duration.ofSeconds(5))
        assertFalse(player.exoPlayer.playWhenReady)
        // After the pause, the volume is set back to the 0.8 set before the timer.
        assertEquals(0.8f, player.exoPlayer.volume)
        assertNull(player.sleepTimeRemaining.value)

        player.togglePlayPause()
        player.setSleepTimer(1)
        // Cancelled, the timer neither pauses nor fades: 70 s later playback and volume are
        // unchanged.
        player.clearSleepTimer()
        assertNull(player.sleepTimeRemaining.value)
        looper.idleFor(Duration.ofSeconds(70))
        assertTrue(player.exoPlayer.playWhenReady)
        assertEquals(0.8f, player.exoPlayer.volume)
        // A zero-minute timer is not started.
        player.setSleepTimer(0)
        assertNull(player.sleepTimeRemaining.value)
    }

    @Test
    fun equalizerTogglePresetsAndBandGains() {
        val (a) = library(1.0)
        playUntil { player.eqActivePreset.value == "Flat" } // applied by the view model at start
        player.toggleEqualizer()
        assertTrue(player.eqEnabled.value)
        player.applyPreset("Rock")
        // The built-in values of the Rock preset, one per band for ten bands.
        assertArrayEquals(floatArrayOf(4f, 3f, -1f, -2f, 0f, 2f, 4f, 5f, 4f, 3f), player.eqBands.value, 0f)
        val mine = FloatArray(10) { it.toFloat() }
        // A custom preset saved under a built-in name is used in its place.
        vm.preferences.saveCustomPreset("Rock", mine)
        player.applyPreset("Rock")
        assertArrayEquals(mine, player.eqBands.value, 0f)
        // An unknown name keeps the name but sets every band to 0.
        player.applyPreset("Unknown")
        assertEquals("Unknown", player.eqActivePreset.value)
        assertArrayEquals(FloatArray(10), player.eqBands.value, 0f)

        // 15 dB is clamped to 12, -4.5 is kept, and band 10 is past the last band, so it is
        // ignored; any band change makes the preset Custom.
        player.setBandGain(3, 15f)
        player.setBandGain(0, -4.5f)
        player.setBandGain(10, 5f)
        assertArrayEquals(floatArrayOf(-4.5f, 0f, 0f, 12f, 0f, 0f, 0f, 0f, 0f, 0f), player.eqBands.value, 0f)
        assertEquals("Custom", player.eqActivePreset.value)

        player.setQueue(listOf(a), 0)
        playUntil { player.isPlaying.value }
        // A non-zero session id is what lets the Equalizer be attached to this player's output.
        assertTrue(player.exoPlayer.audioSessionId != 0)
        // PlayerManager keeps its Equalizer to itself (Robolectric's shadow does not list it on SDK 35)
        val eq = player.javaClass.getDeclaredField("equalizer").apply { isAccessible = true }.get(player) as Equalizer
        assertTrue(eq.enabled)
        // The shadow Equalizer has its own bands; the gains reach it in millibels, so -4.5 dB is
        // -450 and 12 dB is 1200.
        assertEquals(listOf<Short>(-450, 0, 0, 1200, 0), (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()) })
    }

    @Test
    fun playbackRunsTheForegroundServiceWhilePlaying() {
        val (a) = library(LONG)
        player.setQueue(listOf(a), 0)
        playUntil { player.isPlaying.value }
        // Robolectric only records the start request; it does not run the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, started.component?.className)
        // the host's part: create the service that was asked for and let it handle the start
        val service = Robolectric.buildService(MediaPlaybackService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)

        player.pause()
        playUntil { !player.isPlaying.value }
        // Pausing sends a stop request for the same service.
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun favouritingTheCurrentTrackKeepsItsPlace() {
        val (a) = library(LONG)
        player.setQueue(listOf(a), 0)
        // Paused and seeked to 2 s, so the position stays still while the track is reloaded.
        player.pause()
        player.seekTo(2000)
        playUntil { player.exoPlayer.playbackState == Player.STATE_READY }
        val position = player.currentPosition.value
        vm.toggleFavorite(a)
        idleUntil { player.currentTrack.value?.isFavorite == true }
        // the reloaded track goes on from where it was
        assertEquals(position, player.currentPosition.value)
        assertTrue("at ${player.exoPlayer.currentPosition}", player.exoPlayer.currentPosition >= position)
        assertEquals(listOf(a.id), vm.favoriteTracks.await { it.isNotEmpty() }.map { it.id })
    }
}
