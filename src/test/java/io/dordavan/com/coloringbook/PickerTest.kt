/*
 * Drives PicturePickerActivity under Robolectric. picker() launches the start screen, grants
 * storage reading, clicks play or my pictures, and builds the picker from the intent that click
 * started, keeping it in p. grid() measures and lays out the GridView so that tap() has child
 * views to click. opened() checks that the paint screen was started. Tests cover free and locked
 * drawings, the forward button, saved files with long-press delete, and the interstitial chain
 * recorded by AdsStandIn.
 */
package io.dordavan.com.coloringbook

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdsStandIn
import io.dordavan.com.coloringbook.activities.PaintActivity
import io.dordavan.com.coloringbook.activities.PicturePickerActivity
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class PickerTest : AppTest() {
    private lateinit var p: PicturePickerActivity
    /**
     * Drawing resource ids in the play picker's grid order: the tests expect one grid child per
     * id, and tapping position i must open ids[i].
     */
    private val ids = Drawings.ids

    /**
     * The picker type comes only from the clicked button: 1001 clicks play, and any other value
     * clicks my pictures. Reading is granted first, because without it play asks for the
     * permission instead of opening the picker.
     */
    private fun picker(type: Int): ActivityController<PicturePickerActivity> {
        val start = launch(app).get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        start.findViewById<View>(if (type == 1001) R.id.ib_play else R.id.ib_painted_pics).performClick()
        return Robolectric.buildActivity(PicturePickerActivity::class.java, nextActivity()).setup().also { p = it.get() }
    }

    /**
     * Without an explicit measure and layout the GridView has no children. Redoing it on every
     * call picks up adapter changes, such as the one after a delete.
     */
    private fun grid() = p.findViewById<GridView>(R.id.gv_pics).apply {
        measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY)); layout(0, 0, 480, 800)
    }

    private fun tap(i: Int) = grid().getChildAt(i).performClick()
    private fun v(id: Int) = p.findViewById<View>(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The extra is the drawing's resource id as a decimal string or, for a saved picture, the
     * file's absolute path.
     */
    private fun opened() = nextActivity()!!.run {
        assertEquals(PaintActivity::class.java.name, component!!.className)
        getStringExtra("IMAGE_DRAWABLE_ID_KEY")
    }

    private fun png(time: Long) = ImageFiles.createFile("pic", Bitmap.CompressFormat.PNG)!!.apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        setLastModified(time)
    }

    @Test
    fun freeDrawingOpensPaint() {
        picker(1001)
        assertEquals(ids.size, grid().childCount)
        tap(0)
        assertEquals(ids[0].toString(), opened())
    }

    @Test
    fun buyingLockedDrawingTakesCoinsAndOpensIt() {
        // 200 coins minus the price of 150 must leave 50.
        BookApp.prefs.coins = 200
        picker(1001)
        tap(3)
        assertNull(nextActivity())
        assertEquals(View.VISIBLE, v(R.id.buyDialog).visibility)
        assertTrue("Close" in shownTexts(v(R.id.buyDialog)))
        assertEquals("150 coins", (v(R.id.tvPrice) as TextView).text.toString())
        assertEquals(ids[3], shadowOf((v(R.id.ivProduct) as ImageView).drawable).createdFromResId)
        v(R.id.bBuy).performClick()
        assertEquals(50, BookApp.prefs.coins)
        assertTrue(BookApp.prefs.isPurchased(ids[3]))
        assertEquals(ids[3].toString(), opened())
    }

    @Test
    fun tooFewCoinsBuyNothing() {
        BookApp.prefs.coins = 40
        picker(1001)
        tap(2)
        v(R.id.bBuy).performClick()
        assertEquals(p.getString(R.string.not_enough_coins), toast())
        assertEquals(40, BookApp.prefs.coins)
        assertFalse(BookApp.prefs.isPurchased(ids[2]))
        assertNull(nextActivity())
    }

    @Test
    fun forwardOpensOnlyTheSelectedPicture() {
        picker(1001)
        v(R.id.ib_forward).performClick()
        assertEquals(p.getString(R.string.nothing_to_show), toast())
        ShadowToast.reset()
        tap(3)
        v(R.id.ibCloseDialog).performClick()
        // a locked drawing is not selected
        v(R.id.ib_forward).performClick()
        assertEquals(p.getString(R.string.nothing_to_show), toast())
        assertNull(nextActivity())
        tap(1)
        // Takes the paint intent started by tapping the free drawing, so that opened() below reads
        // the one started by forward.
        nextActivity()
        v(R.id.ib_forward).performClick()
        assertEquals(ids[1].toString(), opened())
    }

    @Test
    fun savedPicturesNewestFirstOpenAndDelete() {
        // The later-modified file (1.6e12 ms against 1.5e12 ms) must appear at grid position 0.
        val old = png(1_500_000_000_000)
        val new = png(1_600_000_000_000)
        picker(1002)
        assertEquals(2, grid().childCount)
        tap(0)
        assertEquals(new.absolutePath, opened())
        grid().getChildAt(0).performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(new.exists())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(new.exists())
        assertEquals(1, grid().childCount)
        tap(0)
        assertEquals(old.absolutePath, opened())
    }

    @Test
    fun noSavedPicturesShowsEmptyText() {
        picker(1002)
        assertEquals(View.VISIBLE, v(R.id.tvNoImages).visibility)
        assertEquals(View.GONE, v(R.id.ib_forward).visibility)
    }

    @Test
    fun interstitialChainFallsBackAndForwardShowsIt() {
        val units = listOf(R.string.inter150, R.string.inter145, R.string.inter140).map { app.getString(it) }
        AdsStandIn.noFill += units.take(2)
        picker(1001)
        // Each no-fill answer runs on the main looper and starts the next unit's load, so idling
        // walks the whole chain: all three units are requested, and the third is loaded but not
        // yet shown.
        idle()
        assertEquals(units, AdsStandIn.requested)
        assertTrue(AdsStandIn.shown.isEmpty())
        tap(0)
        nextActivity()
        v(R.id.ib_forward).performClick()
        assertEquals(units.drop(2), AdsStandIn.shown)
    }

    @Test
    fun backShowsOnLoadAndStopsRetries() {
        val units = listOf(R.string.inter150, R.string.inter145, R.string.inter140).map { app.getString(it) }
        AdsStandIn.noFill += units.take(2)
        // back from the paint screen: the resumed picker starts a new chain, then the user leaves
        picker(1001).pause().stop().restart().start().resume()
        v(R.id.ib_back).performClick()
        idle()
        // The first chain asks all three units. The chain started on resume asks units[0] once
        // more and, because back was pressed, goes no further when that load fails.
        assertEquals(units + units[0], AdsStandIn.requested)
        assertTrue(AdsStandIn.shown.isEmpty())
        picker(1001).pause().stop().restart().start().resume()
        // The pending load checks noFill only when its answer runs, so removing units[0] before
        // idle() makes it fill. Because back was pressed, it is then shown at once.
        AdsStandIn.noFill -= units[0]
        v(R.id.ib_back).performClick()
        idle()
        assertEquals(units.take(1), AdsStandIn.shown)
    }
}
