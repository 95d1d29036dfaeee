/*
 * Checks, through the Compose rule on MainActivity, that playlists written through the repository
 * appear on screen with their track counts, and that the delete button beside one removes it from
 * both the screen and the repository. tearDown empties every table afterwards, so later tests
 * start from an empty database.
 */
package com.example

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.AuralisDatabase
import com.example.data.AuralisRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository by lazy { AuralisRepository(app, AuralisDatabase.getDatabase(app)) }

    @After
    fun tearDown() = runBlocking(Dispatchers.IO) { AuralisDatabase.getDatabase(app).clearAllTables() }

    @Test
    fun showsThePlaylistsAndTheirButtonDeletesOne() {
        val (a, b) = insert(track("a"), track("b"))
        runBlocking {
            // The id returned by createPlaylist is narrowed to Int, the type addTrackToPlaylist
            // takes.
            val road = repository.createPlaylist("Road").toInt()
            repository.addTrackToPlaylist(road, a)
            repository.addTrackToPlaylist(road, b)
            repository.createPlaylist("Focus")
        }
        // The playlists are written outside the UI, so the screen is polled for up to ten seconds
        // until Road shows before anything is asserted. Road's two added tracks should then read
        // as "2 tracks".
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Road").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("2 tracks").assertExists()
        rule.onNodeWithText("Focus").assertExists()

        // More than one node carries the Delete playlist description, so the matcher takes the one
        // that shares a parent with the Road text.
        rule.onNode(hasContentDescription("Delete playlist") and hasAnySibling(hasText("Road"))).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Road").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Focus").assertExists()
        // Besides the screen, the repository's playlist flow must now hold only Focus.
        assertEquals(listOf("Focus"), runBlocking { repository.allPlaylists.first().map { it.name } })
    }
}
