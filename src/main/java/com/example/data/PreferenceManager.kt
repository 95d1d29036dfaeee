/*
 * Keeps app settings in private shared preferences and mirrors each one in a StateFlow that the UI
 * can observe. Each flow is seeded once from storage at construction, and after that only the
 * setters change it, writing to storage first and then to the flow. Export renders the current
 * flow values as JSON text. Import pulls values back out with regexes and routes them through the
 * same setters. Equalizer presets share the store under prefixed keys, and helpers turn pasted
 * GraphicEQ text and file names into presets.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreferenceManager(context: Context) {
    /**
     * Settings and presets share this one store and are told apart only by their keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("auralis_prefs", Context.MODE_PRIVATE)

    companion object {
        const val KEY_THEME_ID = "theme_id"
        const val KEY_DARK_MODE = "dark_mode"
        const val KEY_CROSSFADE = "crossfade_duration"
        const val KEY_GAPLESS = "gapless_enabled"
        const val KEY_ANIMATIONS = "animations_enabled"
        const val KEY_ROTATION = "rotation_enabled"
        const val KEY_AMBIENT_GLOW = "ambient_glow_enabled"
        const val KEY_VISUALIZER_ENABLED = "visualizer_enabled"
        const val KEY_VISUALIZER_MODE = "visualizer_mode"
        const val KEY_PRE_AMP = "pre_amp_val"
        const val KEY_SLEEP_TIMER = "sleep_timer_minutes"
    }

    /**
     * Flows read their stored value, or the default, only here, so a write to the store that
     * bypasses the setters never reaches them.
     */
    private val _themeId = MutableStateFlow(prefs.getInt(KEY_THEME_ID, 1))
    val themeId: StateFlow<Int> = _themeId

    private val _darkMode = MutableStateFlow(prefs.getInt(KEY_DARK_MODE, 1))
    val darkMode: StateFlow<Int> = _darkMode

    private val _crossfade = MutableStateFlow(prefs.getInt(KEY_CROSSFADE, 3))
    val crossfade: StateFlow<Int> = _crossfade

    private val _gapless = MutableStateFlow(prefs.getBoolean(KEY_GAPLESS, true))
    val gapless: StateFlow<Boolean> = _gapless

    private val _animations = MutableStateFlow(prefs.getBoolean(KEY_ANIMATIONS, true))
    val animations: StateFlow<Boolean> = _animations

    private val _rotation = MutableStateFlow(prefs.getBoolean(KEY_ROTATION, true))
    val rotation: StateFlow<Boolean> = _rotation

    private val _ambientGlow = MutableStateFlow(prefs.getBoolean(KEY_AMBIENT_GLOW, true))
    val ambientGlow: StateFlow<Boolean> = _ambientGlow

    private val _visualizerEnabled = MutableStateFlow(prefs.getBoolean(KEY_VISUALIZER_ENABLED, true))
    val visualizerEnabled: StateFlow<Boolean> = _visualizerEnabled

    private val _visualizerMode = MutableStateFlow(prefs.getInt(KEY_VISUALIZER_MODE, 1))
    val visualizerMode: StateFlow<Int> = _visualizerMode

    private val _preAmp = MutableStateFlow(prefs.getFloat(KEY_PRE_AMP, 0f))
    val preAmp: StateFlow<Float> = _preAmp

    /**
     * Every setter follows this pattern: apply updates the in-memory store at once and writes to
     * disk in the background, then the flow is set. Setting an equal value emits nothing, because
     * StateFlow skips duplicates.
     */
    fun setThemeId(id: Int) {
        prefs.edit().putInt(KEY_THEME_ID, id).apply()
        _themeId.value = id
    }

    fun setDarkMode(mode: Int) {
        prefs.edit().putInt(KEY_DARK_MODE, mode).apply()
        _darkMode.value = mode
    }

    fun setCrossfade(dur: Int) {
        prefs.edit().putInt(KEY_CROSSFADE, dur).apply()
        _crossfade.value = dur
    }

    fun setGapless(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_GAPLESS, enabled).apply()
        _gapless.value = enabled
    }

    fun setAnimations(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ANIMATIONS, enabled).apply()
        _animations.value = enabled
    }

    fun setRotation(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ROTATION, enabled).apply()
        _rotation.value = enabled
    }

    fun setAmbientGlow(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AMBIENT_GLOW, enabled).apply()
        _ambientGlow.value = enabled
    }

    fun setVisualizerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VISUALIZER_ENABLED, enabled).apply()
        _visualizerEnabled.value = enabled
    }

    fun setVisualizerMode(mode: Int) {
        prefs.edit().putInt(KEY_VISUALIZER_MODE, mode).apply()
        _visualizerMode.value = mode
    }

    fun setPreAmp(valDb: Float) {
        prefs.edit().putFloat(KEY_PRE_AMP, valDb).apply()
        _preAmp.value = valDb
    }

    /**
     * Builds the JSON by string templating rather than a serializer: booleans print as true or
     * false, and the float prints in its toString form, so -3.5 prints as -3.5.
     */
    fun exportSettingsToJson(): String {
        return """
        {
            "themeId": ${themeId.value},
            "darkMode": ${darkMode.value},
            "crossfade": ${crossfade.value},
            "gapless": ${gapless.value},
            "animations": ${animations.value},
            "rotation": ${rotation.value},
            "ambientGlow": ${ambientGlow.value},
            "visualizerEnabled": ${visualizerEnabled.value},
            "visualizerMode": ${visualizerMode.value},
            "preAmp": ${preAmp.value}
        }
        """.trimIndent()
    }

    /**
     * Each key is found independently by regex in the raw text. Missing keys leave their setting
     * unchanged, and field order or extra fields do not matter. The result is true even when
     * nothing matched.
     */
    fun importSettingsFromJson(json: String): Boolean {
        try {
            // Integer patterns accept only unsigned digits, so a value such as -1 does not match
            // and that setting is skipped.
            val themeIdMatch = Regex("\"themeId\"\\s*:\\s*(\\d+)").find(json)
            val darkModeMatch = Regex("\"darkMode\"\\s*:\\s*(\\d+)").find(json)
            val crossfadeMatch = Regex("\"crossfade\"\\s*:\\s*(\\d+)").find(json)
            val gaplessMatch = Regex("\"gapless\"\\s*:\\s*(true|false)").find(json)
            val animationsMatch = Regex("\"animations\"\\s*:\\s*(true|false)").find(json)
            val rotationMatch = Regex("\"rotation\"\\s*:\\s*(true|false)").find(json)
            val ambientGlowMatch = Regex("\"ambientGlow\"\\s*:\\s*(true|false)").find(json)
            val visualizerEnabledMatch = Regex("\"visualizerEnabled\"\\s*:\\s*(true|false)").find(json)
            val visualizerModeMatch = Regex("\"visualizerMode\"\\s*:\\s*(\\d+)").find(json)
            val preAmpMatch = Regex("\"preAmp\"\\s*:\\s*(-?\\d+\\.?\\d*)").find(json)

            // Values are applied one by one in this order, so if a later conversion throws, the
            // settings applied before it stay written.
            themeIdMatch?.let { setThemeId(it.groupValues[1].toInt()) }
            darkModeMatch?.let { setDarkMode(it.groupValues[1].toInt()) }
            crossfadeMatch?.let { setCrossfade(it.groupValues[1].toInt()) }
            gaplessMatch?.let { setGapless(it.groupValues[1].toBoolean()) }
            animationsMatch?.let { setAnimations(it.groupValues[1].toBoolean()) }
            rotationMatch?.let { setRotation(it.groupValues[1].toBoolean()) }
            ambientGlowMatch?.let { setAmbientGlow(it.groupValues[1].toBoolean()) }
            visualizerEnabledMatch?.let { setVisualizerEnabled(it.groupValues[1].toBoolean()) }
            visualizerModeMatch?.let { setVisualizerMode(it.groupValues[1].toInt()) }
            preAmpMatch?.let { setPreAmp(it.groupValues[1].toFloat()) }
            return true
        } catch (e: Exception) {
            // Reached when a conversion throws, for example when a themeId of 99999999999
            // overflows toInt.
            return false
        }
    }

    // Raw format: "val1,val2,val3,val4,val5,val6,val7,val8,val9,val10"
    fun saveCustomPreset(name: String, gains: FloatArray) {
        // Gains are stored as one comma-joined string, so [1.0, -2.5] becomes 1.0,-2.5. Saving
        // under an existing name replaces that preset.
        val gainsStr = gains.joinToString(",")
        prefs.edit().putString("eq_preset_$name", gainsStr).apply()
    }

    fun deleteCustomPreset(name: String) {
        prefs.edit().remove("eq_preset_$name").apply()
    }

    /**
     * Scans every stored entry and rebuilds a preset from each String value whose key has the
     * preset prefix, returning a fresh map on each call.
     */
    fun getCustomPresets(): Map<String, FloatArray> {
        val results = mutableMapOf<String, FloatArray>()
        for ((key, value) in prefs.all) {
            if (key.startsWith("eq_preset_") && value is String) {
                val rawName = key.substringAfter("eq_preset_")
                val floats = value.split(",").mapNotNull { it.toFloatOrNull() }.toFloatArray()
                // Pieces that fail to parse are dropped first, so only entries left with exactly
                // ten gains are listed. Others stay stored but are never returned.
                if (floats.size == 10) {
                    results[rawName] = floats
                }
            }
        }
        return results
    }

    // Parse community GraphicEQ strings (e.g. "GraphicEQ: 31 0.9; 63 2.5; ...")
    fun parseGraphicEQ(inputText: String): FloatArray? {
        // Strip "GraphicEQ:" prefix
        val clean = inputText.replace("GraphicEQ:", "").trim()
        val pairs = clean.split(";").map { it.trim() }.filter { it.isNotEmpty() }
        
        // Target bands
        val targetFreqs = listOf(31f, 63f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
        val rawPairs = mutableListOf<Pair<Float, Float>>() // (Frequency, Gain)
        
        for (p in pairs) {
            // Only the first two whitespace-separated tokens count, as frequency and gain. Entries
            // with fewer tokens or non-numeric ones are skipped.
            val parts = p.split(Regex("\\s+"))
            if (parts.size >= 2) {
                val f = parts[0].toFloatOrNull()
                val g = parts[1].toFloatOrNull()
                if (f != null && g != null) {
                    rawPairs.add(f to g)
                }
            }
        }
        
        // Null means no usable pair was found. Past this point the list is non-empty, so a closest
        // match always exists.
        if (rawPairs.isEmpty()) return null
        
        // Map to 10 bands by closest match
        val resultGains = FloatArray(10)
        // Each band takes the gain of the single nearest input frequency, without interpolation,
        // and ties go to the earlier pair. For example, with points 20→1.0 and 40→2.0, band 31
        // gets 2.0 (9 away versus 11), and every higher band gets 2.0 too.
        for (i in targetFreqs.indices) {
            val tf = targetFreqs[i]
            // Find closest raw frequency pair
            val closest = rawPairs.minByOrNull { abs(it.first - tf) }
            resultGains[i] = closest?.second ?: 0f
        }
        
        return resultGains
    }

    // Strips "KZ_CastorPro_" prefixes and the file extension, e.g. "KZ_CastorPro_38421_harman.txt" to "harman"
    fun cleanPresetName(name: String): String {
        // Matching ignores case and removes the prefix anywhere in the name. The first pass also
        // strips a numeric id and its trailing underscore, and the second catches the prefix
        // without one.
        var cleaned = name
        // Remove specific prefixes
        cleaned = cleaned.replace(Regex("(?i)KZ_CastorPro_\\d+_"), "")
        cleaned = cleaned.replace(Regex("(?i)KZ_CastorPro_"), "")
        // Remove file extensions
        cleaned = cleaned.substringBeforeLast(".")
        // Remove any underscores, replace with spaces
        cleaned = cleaned.replace("_", " ")
        
        // Only the last dot segment is dropped, and a name without a dot is kept whole, so
        // my_eq.v2.txt becomes my eq.v2.
        return cleaned.trim()
    }
}
