/*
 * Exercises the settings layer under Robolectric. Values set through PreferenceManager must be
 * read back by a fresh manager on the same application, and a JSON export must restore them after
 * they are changed. Import skips or rejects bad values, custom presets are saved, listed and
 * deleted, GraphicEQ text is mapped to ten bands and preset file names are cleaned. The view
 * model's theme colors and tab state are checked too, and tearDown clears the host after each
 * test.
 */
package com.example

import com.example.data.PreferenceManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val host by lazy { ViewModelHost() }

    @After
    fun tearDown() = host.clear()

    @Test
    fun settingsPersistAndExportImportRestoresThem() {
        val prefs = host.vm.preferences
        prefs.setThemeId(7); prefs.setGapless(false); prefs.setCrossfade(9); prefs.setPreAmp(-3.5f)
        // A second manager on the same application reads the stored values, which shows they were
        // persisted and not only held by the first instance.
        val again = PreferenceManager(app)
        assertEquals(7, again.themeId.value)
        assertEquals(false, again.gapless.value)
        assertEquals(-3.5f, again.preAmp.value)
        // The view model's themeId follows the change made through its own preferences.
        assertEquals(7, host.vm.themeId.value)

        val json = prefs.exportSettingsToJson()
        // Every value is overwritten first, so only the import can bring back 7, false, 9 and
        // -3.5.
        prefs.setThemeId(2); prefs.setGapless(true); prefs.setCrossfade(0); prefs.setPreAmp(4f)
        assertTrue(prefs.importSettingsFromJson(json))
        assertEquals(listOf<Any>(7, false, 9, -3.5f), listOf(prefs.themeId.value, prefs.gapless.value, prefs.crossfade.value, prefs.preAmp.value))
        // Imported values are persisted as well, since a fresh manager reads 7.
        assertEquals(7, PreferenceManager(app).themeId.value)
    }

    @Test
    fun importSkipsUnmatchedValuesAndFailsOnOverflow() {
        val prefs = PreferenceManager(app)
        // a negative integer and a missing key leave their settings as they were
        assertTrue(prefs.importSettingsFromJson("""{"themeId": -4, "darkMode": 2}"""))
        // themeId keeps 1 and darkMode takes the 2 from the JSON.
        assertEquals(1, prefs.themeId.value)
        assertEquals(2, prefs.darkMode.value)
        // 99999999999 lies outside the Int range, so the whole import reports false and themeId
        // still reads 1.
        assertFalse(prefs.importSettingsFromJson("""{"darkMode": 3, "themeId": 99999999999}"""))
        assertEquals(1, prefs.themeId.value)
    }

    @Test
    fun customPresetsSaveListAndDelete() {
        val prefs = PreferenceManager(app)
        // Gains run from -4.5 up to 4.5 in steps of one, ten bands in all.
        val gains = FloatArray(10) { it - 4.5f }
        prefs.saveCustomPreset("Mine", gains)
        prefs.saveCustomPreset("Short", floatArrayOf(1f, 2f))
        // An unrelated write comes between saving and listing, and a new manager must still read
        // the preset back.
        prefs.setThemeId(3)
        val presets = PreferenceManager(app).getCustomPresets()
        // only entries with ten gains are listed
        assertEquals(setOf("Mine"), presets.keys)
        assertArrayEquals(gains, presets["Mine"], 0f)
        prefs.deleteCustomPreset("Mine")
        assertTrue(prefs.getCustomPresets().isEmpty())
    }

    @Test
    fun graphicEqMapsNearestPointToEachBand() {
        val prefs = PreferenceManager(app)
        val bands = prefs.parseGraphicEQ("GraphicEQ: 20 1.0; 40 2.0; junk; 900 -3; 1100 x; 15000 6.5 extra")!!
        // junk and "1100 x" are dropped, while "15000 6.5 extra" still counts, which leaves points
        // at 20, 40, 900 and 15000. In the expected bands, 20 never wins: the first four take 40,
        // the next four take 900 and the last two take 15000.
        assertArrayEquals(floatArrayOf(2f, 2f, 2f, 2f, -3f, -3f, -3f, -3f, 6.5f, 6.5f), bands, 0f)
        // equally near: the earlier point wins
        assertEquals(1f, prefs.parseGraphicEQ("21 1; 41 2")!![0])
        // Text with no usable pair gives null, not an array of zeros.
        assertNull(prefs.parseGraphicEQ("GraphicEQ: nothing here"))
    }

    @Test
    fun presetNamesAreCleaned() {
        val prefs = PreferenceManager(app)
        // Expected results: the leading brand, model and numeric words are dropped, underscores
        // become spaces, and only the last extension is removed (my_eq.v2.txt keeps .v2). A bare
        // name passes through unchanged.
        assertEquals("harman", prefs.cleanPresetName("KZ_CastorPro_38421_harman.txt"))
        assertEquals("bass boost", prefs.cleanPresetName("kz_castorpro_bass_boost.csv"))
        assertEquals("my eq.v2", prefs.cleanPresetName("my_eq.v2.txt"))
        assertEquals("plain", prefs.cleanPresetName("plain"))
    }

    @Test
    fun themeColorsAndTab() {
        val vm = host.vm
        // Unknown id 99 falls back to theme 1's colors, and with the AMOLED flag theme 0 matches
        // theme 1.
        assertEquals(vm.getThemeColors(1), vm.getThemeColors(99))
        assertEquals(vm.getThemeColors(1, isAmoled = true), vm.getThemeColors(0, isAmoled = true))
        val black = androidx.compose.ui.graphics.Color(0xFF000000)
        // The AMOLED flag makes theme 4's primary background pure black, and without the flag it
        // is not.
        assertEquals(black, vm.getThemeColors(4, isAmoled = true).primaryBg)
        assertTrue(vm.getThemeColors(4).primaryBg != black)
        // the light themes ignore the flag
        assertEquals(vm.getThemeColors(10), vm.getThemeColors(10, isAmoled = true))
        assertEquals(vm.getThemeColors(17), vm.getThemeColors(17, isAmoled = true))

        // The tab starts as "home" before any setTab call.
        assertEquals("home", vm.currentTab.value)
        vm.setTab("library")
        assertEquals("library", vm.currentTab.value)
    }
}
