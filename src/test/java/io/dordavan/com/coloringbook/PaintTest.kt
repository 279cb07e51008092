package io.dordavan.com.coloringbook

import android.content.Intent
import android.graphics.*
import android.graphics.drawable.*
import android.os.*
import android.view.*
import android.widget.ImageView
import com.google.android.gms.ads.AdsStandIn
import io.dordavan.com.coloringbook.activities.*
import io.dordavan.com.coloringbook.R.id.*
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

class PaintTest : AppTest() {
    @Before fun syncFills() = ShadowPausedAsyncTask.overrideExecutor { it.run() }
    @After fun asyncFills() = ShadowPausedAsyncTask.overrideExecutor(null)

    private fun paint(key: String = Drawings.ids[0].toString()) = open<PaintActivity>(
        Intent(app, PaintActivity::class.java).putExtra("IMAGE_DRAWABLE_ID_KEY", key)).also { idle() }
    private fun <V : View> PaintActivity.v(id: Int): V = findViewById(id)
    private fun PaintActivity.shown(id: Int) = v<View>(id).isShown
    private fun PaintActivity.click(vararg ids: Int) = ids.forEach {
        v<View>(it).performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
    private val PaintActivity.bm get() = (v<ImageView>(ivImage).drawable as BitmapDrawable).bitmap
    private val PaintActivity.mid get() = bm.getPixel(100, 100)
    private val PaintActivity.pixels get() = bm.run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) } }
    private fun PaintActivity.tap(x: Float = 100f, y: Float = 100f) = v<ImageView>(ivImage).run {
        val p = floatArrayOf(x + .5f, y + .5f).also { imageMatrix.mapPoints(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, p[0], p[1], 0)) }
        idle()
    }
    private fun res(name: String, type: String) = app.resources.getIdentifier(name, type, app.packageName)
    private fun color(id: Int) = app.getColor(id)
    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    @Test fun drawingOpensUnloadableFileCloses() {
        assertEquals(200, paint().bm.width)
        val a = paint("${app.filesDir}/missing.png")
        toast(R.string.error_load_bitmap)
        assertTrue(a.isFinishing)
    }

    @Test fun brushRisesWithPaletteAndLowers() = paint().run {
        val brush = v<View>(brush_red)
        val rest = brush.y
        click(brush_red)
        assertTrue(shown(palette) && brush.y < rest)
        assertEquals((1..5).map { color(res("red_tint_$it", "color")) },
            (0..4).map { (v<View>(res("palette_$it", "id")).background as ColorDrawable).color })
        click(palette_1, brush_red)
        assertFalse(shown(palette))
        assertEquals(rest, brush.y)
        tap()
        assertEquals(Color.WHITE, mid)
        click(brush_red, palette_1)
        tap()
        assertEquals(color(R.color.red_tint_2), mid)
    }

    @Test fun fillColoursTappedRegionUpToOutline() = paint().run {
        val before = pixels
        click(brush_blue, palette_0)
        tap()
        assertArrayEquals(before.map { if (it == Color.WHITE) color(R.color.blue_tint_1) else it }.toIntArray(), pixels)
    }

    @Test fun tapOnOutlineOutsideOrWithoutColourDoesNothing() = paint().run {
        val before = pixels
        tap()
        click(brush_blue, palette_0)
        tap(2f, 100f)
        tap(250f, 100f)
        assertArrayEquals(before, pixels)
    }

    @Test fun floodFillStopsNearBlackFourConnected() {
        val bm = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Ring: black, its right side grey 40, a gap at corner (1, 1); grey 41 inside at (4, 4).
        for (i in 1..5) listOf(i to 1, i to 5, 1 to i).forEach { (x, y) -> bm.setPixel(x, y, Color.BLACK) }
        for (i in 1..5) bm.setPixel(5, i, Color.rgb(40, 40, 40))
        bm.setPixel(1, 1, Color.WHITE)
        bm.setPixel(4, 4, Color.rgb(41, 41, 41))
        val before = bm.copy(bm.config, false)
        paint().floodFill(bm, 3, 3, Color.RED, Color.BLACK, 40)
        for (x in 0..6) for (y in 0..6)
            assertEquals(if (x in 2..4 && y in 2..4) Color.RED else before.getPixel(x, y), bm.getPixel(x, y))
    }

    @Test fun clearRestoresPicture() = paint().run {
        val before = pixels
        click(brush_green, palette_2)
        tap()
        click(ib_clear)
        assertArrayEquals(before, pixels)
        assertTrue(ShadowLog.getLogsForTag("EventLogger").any { it.msg == "CLEAR_IMAGE" })
    }

    @Test fun saveWritesPngSharesItAndShowsAd() {
        paint().click(ib_save)
        val share = nextActivity()!!
        val path = share.getStringExtra("SHARE_FILE_KEY")!!
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        assertEquals(path, ImageFiles.listImages().single().absolutePath)
        assertEquals(1, AdsStandIn.shown.size)
        paint(path).run { assertEquals(200, bm.width); click(ib_save) }
        assertEquals(path, nextActivity()!!.getStringExtra("SHARE_FILE_KEY"))
        app.getSharedPreferences("book_prefs", 0).edit().putBoolean("share_after_save", false).commit()
        paint(path).run { onBackPressed(); idle(); assertTrue(isFinishing) }
        assertNull(nextActivity())
    }

    @Test fun failedWriteToasts() {
        File(Environment.getExternalStorageDirectory(), "Pictures/ColoringBook").apply { parentFile!!.mkdirs() }.writeText("")
        paint().click(ib_save)
        toast(R.string.toast_file_saving_error_message)
        assertNull(nextActivity())
    }

    @Test fun superBrushBoughtFor200PaintsSuperColor() {
        BookApp.prefs.coins = 250
        paint().run {
            click(superBrush, bBuy)
            assertEquals(50, BookApp.prefs.coins)
            tap()
            assertEquals(color(R.color.super_color), mid)
        }
    }

    @Test fun superBrushShortOfCoinsIsDimmedAndToasts() {
        BookApp.prefs.coins = 199
        paint().run {
            click(superBrush)
            assertEquals(0.5f, v<View>(bBuy).alpha)
            click(bBuy)
        }
        toast(R.string.not_enough_coins)
        assertEquals(199, BookApp.prefs.coins)
    }

    @Test fun rewardedVideoAddsCoinsAndStartsCooldown() = paint().run {
        click(bOpenRewardedDialog, bWatchRewarded)
        assertEquals(10, BookApp.prefs.coins)
        assertTrue(shown(rewardLayout) && shown(tvRewardTimer))
        assertFalse(v<View>(bOpenRewardedDialog).isEnabled)
        // Watch tapped while the first video and interstitial are still loading plays the video once it loads.
        Robolectric.buildActivity(PaintActivity::class.java, intent).create().start().resume().get().v<View>(bWatchRewarded).performClick()
        idle()
        assertEquals(20, BookApp.prefs.coins)
    }

    @Test fun rewardedVideoNotLoadedToasts() {
        AdsStandIn.noFill += "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        paint().click(bOpenRewardedDialog, bWatchRewarded)
        toast(R.string.rewarded_not_loaded)
    }

    @Test fun hintShowsFirstTimeOnly() = paint().run {
        assertTrue(shown(hint) && "Close" in shownTexts(findViewById(hint)))
        click(ibCloseHint)
        assertFalse(shown(hint) || paint().shown(hint))
    }

    @Test fun backWithBuyDialogClosesOnlyDialog() = paint().run {
        click(superBrush)
        onBackPressed()
        assertFalse(shown(buyDialog) || isFinishing)
        assertNull(nextActivity())
    }

    @Test fun musicPlaysOnlyWithSoundOn() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.bg_mus}"), ShadowMediaPlayer.MediaInfo(60000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, s -> players += s }
        paint()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        BookApp.prefs.isSoundEnabled = false
        paint()
        assertEquals(1, players.size)
    }
}
