/*
 * Wraps one ExoPlayer with a track queue, repeat and shuffle modes, a sleep timer and a system
 * Equalizer, and publishes all playback state as StateFlows for observers. Callers load a queue
 * with setQueue, and each track is then started through playTrack. When a track ends, the player
 * listener calls onTrackFinished and then handleTrackEnded, which either replays the track or
 * moves on through next(). Whenever playback starts, the listener also starts the media service,
 * begins the 100 ms position polling and attaches the Equalizer to the player's audio session.
 * release() must be the last call on an instance.
 */
package com.example.playback

import android.content.Context
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.PreferenceManager
import com.example.data.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * onTrackFinished receives the track that just reached its end, before the queue moves on.
 */
class PlayerManager(
    private val context: Context,
    private val onTrackFinished: (Track) -> Unit
) {
    // ExoPlayer instance
    internal val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    // Playback States
    private val _currentTrack = MutableStateFlow<Track?>(null)
    /**
     * Audio session the current Equalizer was built for; setupEqualizerIfPossible compares it with
     * ExoPlayer's session id and rebuilds the Equalizer when the two differ.
     */
    private var currentSessionId: Int = 0
    val currentTrack: StateFlow<Track?> = _currentTrack

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition

    /**
     * The volume the user chose, which is not the live fading volume; the sleep timer restores
     * ExoPlayer to this value after its fade-out.
     */
    internal val _currentVolume = MutableStateFlow(1.0f)
    val currentVolume: StateFlow<Float> = _currentVolume

    private val _queue = MutableStateFlow<List<Track>>(emptyList())
    val queue: StateFlow<List<Track>> = _queue

    /**
     * -1 means no queue position yet, so next() from this state goes to index 0.
     */
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex

    /** 0: OFF, 1: ALL, 2: ONE */
    private val _repeatMode = MutableStateFlow(0)
    /**
     * toggleRepeatMode cycles this value through 0, 1 and 2; previous() acts on value 1 and
     * handleTrackEnded acts on value 2.
     */
    val repeatMode: StateFlow<Int> = _repeatMode

    private val _isShuffle = MutableStateFlow(false)
    val isShuffle: StateFlow<Boolean> = _isShuffle

    // EQ setup
    private var equalizer: Equalizer? = null
    /**
     * Kept even when no Equalizer exists, so that it can be applied once one is created.
     */
    private val _eqEnabled = MutableStateFlow(false)
    val eqEnabled: StateFlow<Boolean> = _eqEnabled

    private val _eqActivePreset = MutableStateFlow("Flat")
    val eqActivePreset: StateFlow<String> = _eqActivePreset

    /** Holds band gains in dB mapped over 10 indices */
    private val _eqBands = MutableStateFlow(FloatArray(10) { 0.0f })
    /**
     * Always replaced with a new array rather than mutated in place, so the StateFlow sees a
     * changed value and emits it.
     */
    val eqBands: StateFlow<FloatArray> = _eqBands

    // Sleep timer
    internal val _sleepTimeRemaining = MutableStateFlow<Int?>(null) // minutes, null = disabled
    val sleepTimeRemaining: StateFlow<Int?> = _sleepTimeRemaining
    /**
     * At most one countdown runs, because both setSleepTimer and clearSleepTimer cancel this
     * job first.
     */
    private var sleepTimerJob: Job? = null

    /**
     * Main dispatcher keeps the sleep timer's ExoPlayer calls on the main thread; release()
     * cancels the scope.
     */
    private val playerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms until removed, copying the position only while playing, so when
     * paused the flow keeps its last or seeked value.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (exoPlayer.isPlaying) {
                _currentPosition.value = exoPlayer.currentPosition
            }
            progressHandler.postDelayed(this, 100)
        }
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                _isPlaying.value = playing
                if (playing) {
                    // The Equalizer is checked on every start of playback, so a new audio session
                    // id leads to a new Equalizer.
                    progressHandler.post(progressRunnable)
                    setupEqualizerIfPossible()
                    try {
                        val mediaIntent = Intent(context, MediaPlaybackService::class.java)
                        // From API 26 a service must be started with startForegroundService when
                        // the app may be in the background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(mediaIntent)
                        } else {
                            context.startService(mediaIntent)
                        }
                    } catch (e: Exception) {
                        Log.e("AuralisBackground", "Failed to start MediaPlaybackService: ${e.message}")
                    }
                } else {
                    progressHandler.removeCallbacks(progressRunnable)
                    try {
                        val mediaIntent = Intent(context, MediaPlaybackService::class.java)
                        context.stopService(mediaIntent)
                    } catch (e: Exception) {
                        Log.e("AuralisBackground", "Failed to stop MediaPlaybackService: ${e.message}")
                    }
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // The callback runs first, so it still sees the finished track before
                    // handleTrackEnded may replace _currentTrack.
                    _currentTrack.value?.let { onTrackFinished(it) }
                    handleTrackEnded()
                }
            }
        })
    }

    /**
     * Load queue of songs and start playing.
     */
    fun setQueue(tracks: List<Track>, playIndex: Int = 0) {
        // The queue and index are stored even when the index is invalid; for example, an empty
        // list with index 0 keeps index 0 and plays nothing.
        _queue.value = tracks
        _currentIndex.value = playIndex
        if (tracks.isNotEmpty() && playIndex in tracks.indices) {
            playTrack(tracks[playIndex])
        }
    }

    /**
     * Reset ExoPlayer and set target track, prepare, and autoplay.
     */
    fun playTrack(track: Track) {
        _currentTrack.value = track
        // Stopping before setMediaItem discards the previous item. The position is reset last, so
        // observers never pair the new track with the old position.
        exoPlayer.stop()
        val mediaItem = MediaItem.fromUri(Uri.parse(track.filePath))
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.play()
        _currentPosition.value = 0L
    }

    fun togglePlayPause() {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
    }

    fun pause() {
        exoPlayer.pause()
    }

    /**
     * The flow is updated directly because progressRunnable does not copy the position while
     * paused.
     */
    fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs)
        _currentPosition.value = positionMs
    }

    /**
     * Shuffle draws any queue index at random, which can be the current one. Otherwise the index
     * advances and wraps to 0 past the end whatever the repeat mode; for example, with size 3,
     * index 2 goes to 0 and index -1 goes to 0.
     */
    fun next() {
        val q = _queue.value
        val idx = _currentIndex.value
        if (q.isEmpty()) return

        if (_isShuffle.value) {
            val nextIdx = q.indices.random()
            _currentIndex.value = nextIdx
            playTrack(q[nextIdx])
        } else {
            val nextIdx = idx + 1
            if (nextIdx < q.size && nextIdx >= 0) {
                _currentIndex.value = nextIdx
                playTrack(q[nextIdx])
            } else {
                // Looping the queue
                _currentIndex.value = 0
                playTrack(q[0])
            }
        }
    }

    /**
     * For example, at 2.5 s on index 0, repeat ALL jumps to the last track, while OFF or ONE
     * restarts the current track.
     */
    fun previous() {
        // If current progress > 3s, restart track rather than going to the previous one
        if (exoPlayer.currentPosition > 3000) {
            seekTo(0)
            return
        }

        val q = _queue.value
        val idx = _currentIndex.value
        if (q.isEmpty()) return

        val prevIdx = idx - 1
        if (prevIdx in q.indices) {
            _currentIndex.value = prevIdx
            playTrack(q[prevIdx])
        } else {
            if (_repeatMode.value == 1) {
                _currentIndex.value = q.lastIndex
                playTrack(q.last())
            } else {
                seekTo(0)
            }
        }
    }

    fun setVolume(vol: Float) {
        // Clamped so that, for example, 1.4 becomes 1.0 in both ExoPlayer and the flow.
        val finalVol = vol.coerceIn(0f, 1f)
        exoPlayer.volume = finalVol
        _currentVolume.value = finalVol
    }

    fun toggleShuffle() {
        _isShuffle.value = !_isShuffle.value
    }

    fun toggleRepeatMode() {
        _repeatMode.value = (_repeatMode.value + 1) % 3
    }

    // Sleep Timer
    fun setSleepTimer(mins: Int) {
        // Replaces any running timer. For mins = 2 the flow shows 2, then 1 after 60 s, then 0
        // after 120 s, and then the fade begins. Zero or a negative value just disables the timer.
        // A fade cut short here gives back the chosen volume.
        sleepTimerJob?.cancel()
        exoPlayer.volume = _currentVolume.value
        _sleepTimeRemaining.value = mins
        if (mins <= 0) {
            _sleepTimeRemaining.value = null
            return
        }

        sleepTimerJob = playerScope.launch {
            var activeMins = mins
            while (activeMins > 0) {
                delay(60_000) // 1 minute
                activeMins--
                _sleepTimeRemaining.value = activeMins
            }

            // Fade out gradually before pausing
            var fadeVol = exoPlayer.volume
            // Starting from 1.0, the volume drops by 0.05 every 200 ms for about 19 steps, roughly
            // four seconds of fade.
            while (fadeVol > 0.05f) {
                fadeVol -= 0.05f
                exoPlayer.volume = fadeVol
                delay(200)
            }
            exoPlayer.pause()
            // Restores the chosen volume once paused, so the next play is not silent.
            exoPlayer.volume = _currentVolume.value // restore normal volume
            _sleepTimeRemaining.value = null
        }
    }

    fun clearSleepTimer() {
        sleepTimerJob?.cancel()
        exoPlayer.volume = _currentVolume.value
        _sleepTimeRemaining.value = null
    }

    /**
     * Repeat ONE replays the same track; any other mode defers to next().
     */
    private fun handleTrackEnded() {
        if (_repeatMode.value == 2) {
            // Repeat single
            _currentTrack.value?.let { playTrack(it) }
        } else {
            // Go next
            next()
        }
    }

    // --- Equalizer Configuration ---
    private fun setupEqualizerIfPossible() {
        try {
            // A session id of 0 means ExoPlayer has no audio session yet, so no Equalizer is
            // attached.
            val sessionId = exoPlayer.audioSessionId
            if (sessionId != 0) {
                if (equalizer == null || currentSessionId != sessionId) {
                    equalizer?.release()
                    // Cleared so that a failed creation below is retried on the next call.
                    equalizer = null
                    currentSessionId = sessionId
                    // The Equalizer is created with priority 0 on ExoPlayer's session, and the old
                    // one is released before it is replaced.
                    val newEq = Equalizer(0, sessionId)
                    if (_eqEnabled.value) {
                        try { newEq.enabled = true } catch (e: Exception) {
                            Log.e("AuralisEQ", "Security exception setting EQ", e)
                        }
                    }
                    equalizer = newEq
                }
                // Runs even when no rebuild happens, so the stored gains are reapplied on each
                // start of playback.
                applyEqualizerBands()
            }
        } catch (e: Exception) {
            Log.e("AuralisEQ", "Failed to setup system Equalizer: ${e.message}")
        }
    }

    /**
     * Disabling leaves the band levels stored. The following setup call may create a missing
     * Equalizer and reapply the bands when enabled.
     */
    fun toggleEqualizer() {
        val newState = !_eqEnabled.value
        _eqEnabled.value = newState
        try {
            equalizer?.enabled = newState
        } catch (e: Exception) {
            Log.e("AuralisEQ", "Failed to toggle equalizer active: ${e.message}")
        }
        setupEqualizerIfPossible()
    }

    /**
     * A custom preset overrides a built-in preset of the same name. An unknown name gets all-zero
     * gains, yet eqActivePreset still stores that name.
     */
    fun applyPreset(presetName: String) {
        _eqActivePreset.value = presetName
        val prefs = PreferenceManager(context)
        val customPresets = prefs.getCustomPresets()
        
        val targetBands = if (customPresets.containsKey(presetName)) {
            customPresets[presetName]
        } else {
            when (presetName) {
                "Bass Boost" -> floatArrayOf(8f, 6f, 4f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)
                "Vocal Boost" -> floatArrayOf(-2f, -1f, 0f, 2f, 4f, 5f, 4f, 2f, 1f, 0f)
                "Electronic" -> floatArrayOf(5f, 4f, 1f, 0f, -1f, 2f, 3f, 1f, 4f, 5f)
                "Pop" -> floatArrayOf(-1f, 1f, 3f, 4f, 2f, -1f, -2f, -1f, 1f, 2f)
                "Jazz" -> floatArrayOf(3f, 2f, 1f, 2f, -1f, -1f, 0f, 1f, 3f, 4f)
                "Rock" -> floatArrayOf(4f, 3f, -1f, -2f, 0f, 2f, 4f, 5f, 4f, 3f)
                "Warm Analog" -> floatArrayOf(4f, 3f, 2f, 1f, 0f, -1f, -1f, -2f, -2f, -3f)
                "Studio Neutral" -> floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                else -> floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            }
        }
        
        _eqBands.value = targetBands!!
        applyEqualizerBands()
    }

    fun setBandGain(bandIndex: Int, gainDb: Float) {
        // An index outside 0..9 is ignored. For example, setBandGain(3, 15f) stores 12 in slot 3
        // and marks the preset "Custom".
        if (bandIndex in 0..9) {
            val currentGains = _eqBands.value.copyOf()
            currentGains[bandIndex] = gainDb.coerceIn(-12f, 12f)
            _eqBands.value = currentGains
            _eqActivePreset.value = "Custom"
            applyEqualizerBands()
        }
    }

    private fun applyEqualizerBands() {
        // Gains set while disabled or without an Equalizer wait here until toggleEqualizer or the
        // next start of playback applies them.
        val eq = equalizer ?: return
        if (!_eqEnabled.value) return

        try {
            // Device band i takes slot i. Slots beyond the device's band count go unused, and
            // device bands beyond 10 get 0. For example, 4.5 dB becomes 450 mB.
            val numBands = eq.numberOfBands.toInt()
            val gains = _eqBands.value
            for (i in 0 until numBands) {
                val gainDb = gains.getOrElse(i) { 0f }
                // Equalizer levels are in millibels, clamped to -1500..1500
                val milliBels = (gainDb * 100).toInt().coerceIn(-1500, 1500).toShort()
                eq.setBandLevel(i.toShort(), milliBels)
            }
        } catch (e: Exception) {
            Log.e("AuralisEQ", "Failed to apply band levels to equalizer hardware: ${e.message}")
        }
    }

    /**
     * Polling is removed first so the runnable never reads a released player, and cancelling the
     * scope also stops any sleep timer.
     */
    fun release() {
        progressHandler.removeCallbacks(progressRunnable)
        exoPlayer.release()
        equalizer?.release()
        playerScope.cancel()
    }
}
