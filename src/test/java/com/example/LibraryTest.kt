/*
 * Robolectric tests of the library through the view model: the smart collections, search,
 * favourites and playlists. Rows go in through insert and track, and results are read with await,
 * which waits on a flow until its predicate holds, because the view model's writes land after the
 * call returns. Each test gets a new host, and tearDown clears it.
 */
package com.example

import com.example.data.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Lazy, so the host is built inside the test, after Robolectric has set up the application.
     */
    private val host by lazy { ViewModelHost() }
    private val vm by lazy { host.vm }

    @After
    fun tearDown() = host.clear()

    private fun titles(list: List<Track>) = list.map { it.title }

    @Test
    fun smartCollectionsFollowTheirRules() {
        // cd has no sample rate or bit depth given, flac is 96 kHz and 24 bits, and dsd is 44.1
        // kHz but 24 bits; dateAdded is 1, 3 and 2.
        val (cd, flac) = insert(
            track("cd", added = 1), track("flac", sampleRate = 96000, bits = 24, added = 3), track("dsd", sampleRate = 44100, bits = 24, added = 2)
        )
        runBlocking {
            vm.repository.recordTrackPlayed(flac)
            // Moves the shadowed clock 5 s on, so cd's plays are stamped after flac's; the check
            // at the end of this test depends on it.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            vm.repository.recordTrackPlayed(cd)
            vm.repository.recordTrackPlayed(cd)
        }
        // Title order: cd, dsd, flac.
        assertEquals(listOf("cd", "dsd", "flac"), titles(vm.allTracks.await { it.size == 3 }))
        // Newest dateAdded first: flac (3), dsd (2), cd (1).
        assertEquals(listOf("flac", "dsd", "cd"), titles(vm.lastAddedTracks.await { it.size == 3 }))
        // dsd passes on its 24 bits alone, despite 44100 Hz; cd passes neither test.
        assertEquals(listOf("dsd", "flac"), titles(vm.hiResTracks.await { it.size == 2 }))
        val most = vm.mostPlayedTracks.await { it.size == 2 }
        // cd was played twice and flac once; dsd was never played, so it is left out, not listed
        // with 0.
        assertEquals(listOf("cd" to 2, "flac" to 1), most.map { it.title to it.playCount })
        val recent = vm.recentlyPlayedTracks.await { it.size == 2 }
        assertEquals(listOf("cd", "flac"), titles(recent))
        // Shows the 5 s step reached the stored lastPlayed values.
        assertTrue(recent[0].lastPlayed > recent[1].lastPlayed)
    }

    @Test
    fun searchMatchesAnyFieldIgnoringCaseAndBlankGivesNothing() {
        // Each of four tracks matches "beat" in one field only: file path (title is null), artist,
        // album in capitals, and title; "Other" matches nothing.
        insert(
            track("content://x/Heartbeat.flac", title = null),
            track("b", title = "Blue", artist = "The Beat"),
            track("c", title = "Calm", album = "BEATS vol 1"),
            track("d", title = "Upbeat"),
            track("e", title = "Other", artist = null, album = null),
        )
        // Waits for all five rows, so the search runs over the whole library.
        vm.allTracks.await { it.size == 5 }
        vm.setSearchQuery("beat")
        val found = vm.searchResults.await { it.size == 4 }
        assertEquals(setOf("content://x/Heartbeat.flac", "b", "c", "d"), found.map { it.filePath }.toSet())
        // A query of spaces alone gives an empty result, not the whole library.
        vm.setSearchQuery("  ")
        assertEquals(emptyList<Any>(), vm.searchResults.await { it.isEmpty() })
    }

    @Test
    fun favouriteOnAndOffReachesFavorites() {
        insert(track("a"), track("b"))
        val a = vm.allTracks.await { it.size == 2 }.first { it.title == "a" }
        vm.toggleFavorite(a)
        val favs = vm.favoriteTracks.await { it.isNotEmpty() }
        assertEquals(listOf("a"), titles(favs))
        // Passes the re-read track, whose isFavorite is true, so the toggle turns it off.
        vm.toggleFavorite(favs[0])
        vm.favoriteTracks.await { it.isEmpty() }
    }

    @Test
    fun playlistsCreateAddRemoveCountAndDelete() {
        val (a, b, c) = insert(track("a"), track("b"), track("c"))
        vm.createNewPlaylist("Road")
        vm.createNewPlaylist("Focus")
        val road = vm.playlists.await { it.size == 2 }.first { it.name == "Road" }
        // Each add waits for the count to reach i + 1 before the next, so the links are stored in
        // call order: c, a, b.
        listOf(c, a, b).forEachIndexed { i, track ->
            vm.addToPlaylist(road.id, track)
            vm.playlists.await { lists -> lists.any { it.id == road.id && it.trackCount == i + 1 } }
        }
        // the tracks of a playlist keep the order they were added in
        assertEquals(listOf("c", "a", "b"), titles(runBlocking { vm.repository.getPlaylistTracks(road.id).first() }))

        vm.removeFromPlaylist(road.id, a)
        vm.playlists.await { lists -> lists.any { it.id == road.id && it.trackCount == 2 } }
        assertEquals(listOf("c", "b"), titles(runBlocking { vm.repository.getPlaylistTracks(road.id).first() }))

        vm.deletePlaylist(road.id)
        assertEquals(listOf("Focus"), vm.playlists.await { it.size == 1 }.map { it.name })
        // its links went with it; the tracks stay
        val links = runBlocking { vm.repository.database.query("SELECT * FROM playlist_tracks", null).use { it.count } }
        assertEquals(0, links)
        assertEquals(3, vm.allTracks.await { it.size == 3 }.size)
    }
}
