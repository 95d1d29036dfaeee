package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.example.data.PreferenceManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogoTest {
    private fun step(ms: Long) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    /**
     * The screen's white pixels (the logo's monogram) and the blue of a point in its glow, 50 dp
     * left of the logo's centre, at the start of the pulse and 1.8 s (half a cycle) later.
     */
    private fun pulse(animations: Boolean): List<Pair<Int, Int>> {
        PreferenceManager(app).setAnimations(animations)
        // frames come only as the clock is stepped: the endless pulse would never let the looper idle
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = controller.get().window.decorView
        val dp = view.resources.displayMetrics.density
        return listOf(300L, 1800L).map { ms ->
            step(ms)
            val content = IntArray(2).also { view.findViewById<android.view.View>(android.R.id.content)!!.getLocationInWindow(it) }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val glow = bitmap.getPixel((view.width / 2 - 50 * dp).toInt(), (content[1] + 76 * dp).toInt())
            pixels.count { it == Color.WHITE } to Color.blue(glow)
        }.also { controller.pause().stop().destroy() }
    }

    @Test
    fun logoPulsesInSizeAndGlow() {
        val (start, half) = pulse(animations = true)
        assertTrue("white pixels $start -> $half", half.first > start.first * 1.1)
        assertTrue("glow $start -> $half", half.second > start.second)
    }

    @Test
    fun logoStaysStillWithAnimationsOff() {
        val (start, half) = pulse(animations = false)
        assertEquals(start, half)
    }
}
