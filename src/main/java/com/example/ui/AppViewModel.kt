/*
 * Holds the screen state for a music player app and bridges the UI to the library repository, the
 * saved preferences and the player. Repository queries are exposed as StateFlows that stay live
 * while collected. Search is one of those flows combined with the query text. Scan, playlist and
 * favourite actions run in viewModelScope and report progress back through the scan flows. The
 * player is created here, kept in step with the equalizer state at start-up, and released in
 * onCleared.
 */
package com.example.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuralisDatabase
import com.example.data.AuralisRepository
import com.example.data.Playlist
import com.example.data.PreferenceManager
import com.example.data.ScannedFolder
import com.example.data.Track
import com.example.playback.PlayerManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Scoped to the Android ViewModel lifecycle, so all coroutines launched here are cancelled with
 * viewModelScope when the model is cleared.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AuralisDatabase.getDatabase(application)
    /**
     * Public so the UI can reach it directly; toggleFavorite also goes through its database to
     * read a single refreshed track row.
     */
    val repository = AuralisRepository(application, database)
    val preferences = PreferenceManager(application)

    // Navigation tab state
    private val _currentTab = MutableStateFlow("home")
    /**
     * Tabs are identified by plain strings and start at "home"; setTab accepts any value without
     * checking it.
     */
    val currentTab: StateFlow<String> = _currentTab.asStateFlow()

    // Scanning state
    internal val _isScanning = MutableStateFlow(false)
    /**
     * The scan flows are internal and mutable so other code in the module can drive them, while
     * the UI reads only the read-only views.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    internal val _scanCurrentFile = MutableStateFlow("")
    /**
     * Holds a status line, not only a file name: the scan and rescan routines write their own
     * messages here, and it is reset to empty when a scan completes.
     */
    val scanCurrentFile: StateFlow<String> = _scanCurrentFile.asStateFlow()

    internal val _scanProgress = MutableStateFlow(0)
    val scanProgress: StateFlow<Int> = _scanProgress.asStateFlow()

    internal val _scanTotal = MutableStateFlow(0)
    val scanTotal: StateFlow<Int> = _scanTotal.asStateFlow()

    // Search query state
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Equalizer state and player controller
    val eqEnabled = MutableStateFlow(false)
    /**
     * Ten bands, all starting at zero. StateFlow compares arrays by identity, so a change is only
     * published when a new array is assigned, not when the existing one is edited in place.
     */
    val eqBands = MutableStateFlow(FloatArray(10))
    val activeEqPreset = MutableStateFlow("Flat")

    /**
     * The lambda runs whenever the player reports a finished track. Each report launches its own
     * coroutine to record the play, so the player thread is never blocked by the database write.
     */
    val playerManager = PlayerManager(
        application,
        { finishedTrack ->
            // Record the finished track as played
            viewModelScope.launch {
                repository.recordTrackPlayed(finishedTrack.id)
            }
        }
    )

    // Smart Collections Flows
    val allTracks: StateFlow<List<Track>> = repository.allTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Every collection below shares the same sharing policy. The query is collected only while the
     * UI observes it, kept alive for 5 seconds after the last observer leaves so a screen rotation
     * does not restart it, and reads as an empty list until the first emission.
     */
    val favoriteTracks: StateFlow<List<Track>> = repository.favoriteTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val mostPlayedTracks: StateFlow<List<Track>> = repository.mostPlayedTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val recentlyPlayedTracks: StateFlow<List<Track>> = repository.recentlyPlayedTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val lastAddedTracks: StateFlow<List<Track>> = repository.lastAddedTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val hiResTracks: StateFlow<List<Track>> = repository.hiResTracks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Folders and Playlists
    val folders: StateFlow<List<ScannedFolder>> = repository.allFolders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val playlists: StateFlow<List<Playlist>> = repository.allPlaylists
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Search combined search results
    val searchResults: StateFlow<List<Track>> = combine(allTracks, searchQuery) { list, query ->
        if (query.isBlank()) {
            // A blank query yields no results rather than the whole library; for example, "  "
            // gives an empty list.
            emptyList()
        } else {
            // A track matches when any field contains the query, ignoring case. A null title,
            // artist or album counts as no match because of the "== true" check. For example, the
            // query "beat" matches the title "Heartbeat" or any file path containing "Beat".
            list.filter {
                (it.title?.contains(query, ignoreCase = true) == true) ||
                (it.artist?.contains(query, ignoreCase = true) == true) ||
                (it.album?.contains(query, ignoreCase = true) == true) ||
                (it.filePath.contains(query, ignoreCase = true))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Configs stored in preferences
    val themeId = preferences.themeId
    /**
     * These are the same objects that PreferenceManager exposes, re-exported so screens can read
     * settings from the view model alone.
     */
    val darkMode = preferences.darkMode
    val crossfade = preferences.crossfade
    val gapless = preferences.gapless
    val animations = preferences.animations
    val rotation = preferences.rotation
    val ambientGlow = preferences.ambientGlow
    val visualizerEnabled = preferences.visualizerEnabled
    val visualizerMode = preferences.visualizerMode

    /**
     * This runs once per view model. If the player's equalizer switch differs from eqEnabled,
     * which starts false, it is flipped once to match. The active preset, "Flat" by default, is
     * then applied after the toggle.
     */
    init {
        // Sync the player equalizer with the EQ state
        viewModelScope.launch {
            if (playerManager.eqEnabled.value != eqEnabled.value) {
                playerManager.toggleEqualizer()
            }
            playerManager.applyPreset(activeEqPreset.value)
        }
    }

    // Navigation functions
    fun setTab(tab: String) {
        _currentTab.value = tab
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // Scanner functions
    fun startFolderScan(treeUri: Uri) {
        // The counters and status are reset before the repository is called, so a new scan never
        // shows the previous scan's totals.
        viewModelScope.launch {
            _isScanning.value = true
            _scanProgress.value = 0
            _scanTotal.value = 0
            _scanCurrentFile.value = "Initializing scan..."

            // Progress reaches the UI only through this listener. isScanning is cleared in
            // onComplete, not after scanFolder returns.
            repository.scanFolder(
                treeUri,
                object : AuralisRepository.ScanProgressListener {
                    override fun onProgress(scanned: Int, total: Int, currentFile: String) {
                        // Each callback overwrites the previous values, so the UI shows progress
                        // such as 12 of 40 together with the file being read.
                        _scanProgress.value = scanned
                        _scanTotal.value = total
                        _scanCurrentFile.value = currentFile
                    }

                    override fun onComplete(newTracksCount: Int) {
                        _isScanning.value = false
                        _scanCurrentFile.value = ""
                    }
                }
            )
        }
    }

    fun removeScannedFolder(folder: ScannedFolder) {
        viewModelScope.launch {
            repository.removeFolder(folder)
        }
    }

    /**
     * Unlike startFolderScan, this leaves the progress and total counters untouched. isScanning is
     * set back to false as soon as rescanAllFolders returns.
     */
    fun triggerRescan() {
        viewModelScope.launch {
            _isScanning.value = true
            _scanCurrentFile.value = "Rescanning folders..."
            repository.rescanAllFolders()
            _isScanning.value = false
        }
    }

    // Playlist operations
    fun createNewPlaylist(name: String) {
        viewModelScope.launch {
            repository.createPlaylist(name)
        }
    }

    fun deletePlaylist(playlistId: Int) {
        viewModelScope.launch {
            repository.deletePlaylist(playlistId)
        }
    }

    fun addToPlaylist(playlistId: Int, trackId: Int) {
        viewModelScope.launch {
            repository.addTrackToPlaylist(playlistId, trackId)
        }
    }

    fun removeFromPlaylist(playlistId: Int, trackId: Int) {
        viewModelScope.launch {
            repository.removeTrackFromPlaylist(playlistId, trackId)
        }
    }

    /**
     * The new favourite value is the inverse of the flag on the passed-in Track. Calling this
     * twice with the same stale object writes the same value both times.
     */
    fun toggleFavorite(track: Track) {
        viewModelScope.launch {
            repository.setTrackFavorite(track.id, !track.isFavorite)
            // Update active current track in player if applicable
            if (playerManager.currentTrack.value?.id == track.id) {
                // Refresh track info
                val updated = repository.database.trackDao().getTrackById(track.id)
                // When the toggled track is the one playing, its row is reloaded and handed to
                // playTrack, and the player seeks back to the position it had reached, which is
                // read before playTrack resets it. If the row is missing, nothing happens to
                // playback.
                if (updated != null) {
                    val position = playerManager.currentPosition.value
                    playerManager.playTrack(updated)
                    playerManager.seekTo(position)
                }
            }
        }
    }

    // Helper to convert ThemeId to ThemeColors
    fun getThemeColors(themeId: Int, isAmoled: Boolean = false): ThemeColors {
        val amoledBg = Color(0xFF000000)
        return when(themeId) {
            // Ids 1 to 9 and 11 to 16 honour isAmoled. Ids 10, 17 and 18 always use fixed first
            // colours and ignore the flag.
            1 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF0F172A),
                Color(0xFF1E293B),
                Color(0xDA1E293B),
                Color(0xFF38BDF8),
                Color(0xFF0EA5E9),
                Color(0xFFFFFFFF),
                Color(0x99FFFFFF),
                Color(0x6694A3B8),
                Color(0x2638BDF8),
                Color(0xFF38BDF8)
            )
            2 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF1E1135),
                Color(0xFF2E1E4E),
                Color(0xE12D1554),
                Color(0xFFC084FC),
                Color(0xFF7C3AED),
                Color(0xFFFAF5FF),
                Color(0x99FAF5FF),
                Color(0x66C4B5FD),
                Color(0x33A855F7),
                Color(0xFFC4B5FD)
            )
            3 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF06281E),
                Color(0xFF0D3E30),
                Color(0xD7065F46),
                Color(0xFF34D399),
                Color(0xFF10B981),
                Color(0xFFECFDF5),
                Color(0x99ECFDF5),
                Color(0x666EE7B7),
                Color(0x2634D399),
                Color(0xFF34D399)
            )
            4 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF210B0B),
                Color(0xFF3A1212),
                Color(0xD22D0A0A),
                Color(0xFFF87171),
                Color(0xFFEF4444),
                Color(0xFFFEF2F2),
                Color(0x99FEF2F2),
                Color(0x66FCA5A5),
                Color(0x2EF87171),
                Color(0xFFF87171)
            )
            5 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF1C2230),
                Color(0xFF2D3748),
                Color(0xD21F2937),
                Color(0xFFD1D5DB),
                Color(0xFF9CA3AF),
                Color(0xFFF9FAFB),
                Color(0x99F9FAFB),
                Color(0x669CA3AF),
                Color(0x229CA3AF),
                Color(0xFF9CA3AF)
            )
            6 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF291503),
                Color(0xFF3F2206),
                Color(0xD52D1D08),
                Color(0xFFFBBF24),
                Color(0xFFD97706),
                Color(0xFFFFFBEB),
                Color(0x99FFFBEB),
                Color(0x66FCD34D),
                Color(0x26FBBF24),
                Color(0xFFFBBF24)
            )
            7 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF2B0D15),
                Color(0xFF441824),
                Color(0xD22D091A),
                Color(0xFFFDA4AF),
                Color(0xFFF43F5E),
                Color(0xFFFFF1F2),
                Color(0x99FFF1F2),
                Color(0x66FECDD3),
                Color(0x2EFB7185),
                Color(0xFFFB7185)
            )
            8 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF1A100E),
                Color(0xFF271A16),
                Color(0xD31C1109),
                Color(0xFFFCD34D),
                Color(0xFFD97706),
                Color(0xFFFEF3C7),
                Color(0x99FEF3C7),
                Color(0x66D6B18A),
                Color(0x2AEF8306),
                Color(0xFFFBBF24)
            )
            9 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF082025),
                Color(0xFF0D3841),
                Color(0xD2061A22),
                Color(0xFF22D3EE),
                Color(0xFF06B6D4),
                Color(0xFFECFEFF),
                Color(0x99ECFEFF),
                Color(0x6667E8F9),
                Color(0x2622D3EE),
                Color(0xFF22D3EE)
            )
            // Here the background and surface are near-white while the text colours are
            // near-black, so this entry is a light palette.
            10 -> ThemeColors(
                Color(0xFFFAFAF9),
                Color(0xFFFFFFFF),
                Color(0xF2EFEFEF),
                Color(0xFF18181B),
                Color(0xFF3F3F46),
                Color(0xFF09090B),
                Color(0xB209090B),
                Color(0x8052525B),
                Color(0x1118181B),
                Color(0xFF18181B)
            )
            11 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF0F1319),
                Color(0xFF1E242B),
                Color(0xD82E3844),
                Color(0xFFCBD5E1),
                Color(0xFF94A3B8),
                Color(0xFFF8FAFC),
                Color(0xAAFFFDFD),
                Color(0x77CBD5E1),
                Color(0x20CBD5E1),
                Color(0xFFCBD5E1)
            )
            12 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF131C01),
                Color(0xFF223103),
                Color(0xD83A5205),
                Color(0xFFA3E635),
                Color(0xFF84CC16),
                Color(0xFFF7FEE7),
                Color(0x99F7FEE7),
                Color(0x66A3E635),
                Color(0x26A3E635),
                Color(0xFFA3E635)
            )
            13 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF071330),
                Color(0xFF0E2354),
                Color(0xD81E3A8A),
                Color(0xFF60A5FA),
                Color(0xFF3B82F6),
                Color(0xFFEFF6FF),
                Color(0x99EFF6FF),
                Color(0x6693C5FD),
                Color(0x2660A5FA),
                Color(0xFF60A5FA)
            )
            14 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF160524),
                Color(0xFF290C41),
                Color(0xD8581C87),
                Color(0xFFC084FC),
                Color(0xFF9333EA),
                Color(0xFFFAF5FF),
                Color(0x99FAF5FF),
                Color(0x66D8B4FE),
                Color(0x26C084FC),
                Color(0xFFC084FC)
            )
            15 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF260E03),
                Color(0xFF3D1B06),
                Color(0xD89A3412),
                Color(0xFFFDBA74),
                Color(0xFFF97316),
                Color(0xFFFFF7ED),
                Color(0x99FFF7ED),
                Color(0x66FFD8A8),
                Color(0x26FDBA74),
                Color(0xFFFDBA74)
            )
            16 -> ThemeColors(
                if(isAmoled) amoledBg else Color(0xFF0E1605),
                Color(0xFF1A280B),
                Color(0xD83F6212),
                Color(0xFF86EFAC),
                Color(0xFF4ADE80),
                Color(0xFFF0FDF4),
                Color(0x99F0FDF4),
                Color(0x6686EFAC),
                Color(0x2686EFAC),
                Color(0xFF86EFAC)
            )
            17 -> ThemeColors(
                Color(0xFFF8FAFC),
                Color(0xFFFFFFFF),
                Color(0xF2F1F5F9),
                Color(0xFF0F172A),
                Color(0xFF334155),
                Color(0xFF0F172A),
                Color(0xB20F172A),
                Color(0x8064748B),
                Color(0x110F172A),
                Color(0xFF0F172A)
            )
            // Its first colour is the same opaque black as amoledBg, so isAmoled makes no
            // difference to this theme.
            18 -> ThemeColors(
                Color(0xFF000000),
                Color(0xFF0C0C0C),
                Color(0xD8141414),
                Color(0xFFE2E8F0),
                Color(0xFF94A3B8),
                Color(0xFFFFFFFF),
                Color(0x99FFFFFF),
                Color(0x66E2E8F0),
                Color(0x22E2E8F0),
                Color(0xFFE2E8F0)
            )
            else -> getThemeColors(1, isAmoled)
        }
    }

    /**
     * The player is released only here. Other objects that hold playerManager must not use it
     * after the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        playerManager.release()
    }
}
