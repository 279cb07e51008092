/*
 * Tests ShareActivity opened with SHARE_FILE_KEY set to a real 30x20 PNG, which the lazy file
 * property writes on first use. The local click extension clicks a view and then idles the main
 * looper, so posted work is done before the asserts. Tests check the shown picture, sharing
 * through a FileProvider content Uri, delete after a confirmation dialog, and the 3-coin reward of
 * OK. Both delete and the reward's close return to the start screen.
 */
package io.dordavan.com.coloringbook

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.dordavan.com.coloringbook.activities.ShareActivity
import io.dordavan.com.coloringbook.activities.StartActivity
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

class ShareTest : AppTest() {
    private val file: File by lazy {
        ImageFiles.createFile("pic", Bitmap.CompressFormat.PNG)!!.also { f ->
            f.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun share(): ShareActivity =
        open(Intent(app, ShareActivity::class.java).putExtra("SHARE_FILE_KEY", file.absolutePath))

    private fun ShareActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun assertStartOpened() {
        val next = nextActivity()!!
        assertEquals(StartActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TOP makes Android drop the activities above an existing start screen
        // instead of stacking a new one.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun showsSavedPictureAndSharesItThroughFileProvider() {
        val screen = share()
        val shown = (screen.findViewById<ImageView>(R.id.iv_result_picture).drawable as BitmapDrawable).bitmap
        // The view holds a bitmap of the file's own 30x20 size.
        assertEquals(30 to 20, shown.width to shown.height)
        assertTrue(shownTexts(screen.window.decorView).containsAll(listOf("Back", "Delete", "Share", "OK")))

        screen.click(R.id.ib_share)
        val chooser = nextActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("foxydoll.coloringbook.fun.fileprovider", uri.authority)
        // With a null projection FileProvider answers one row whose columns are the display name
        // and then the size, so the row must match the file's name and length.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.name to file.length(), it.getString(0) to it.getLong(1))
        }
    }

    @Test
    fun deleteAsksThenRemovesFileAndReturnsToStart() {
        val screen = share()
        screen.click(R.id.ib_delete)
        // Cancelling keeps the file and starts nothing; only the positive answer deletes it and
        // leaves the screen.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        assertNull(nextActivity())

        screen.click(R.id.ib_delete)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertStartOpened()
    }

    private fun answer(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun okAddsThreeCoinsShowsRewardAndCloseReturnsToStart() {
        val screen = share()
        val coins = BookApp.prefs.coins
        screen.click(R.id.ib_ok)
        // OK adds exactly 3 coins to the stored balance.
        assertEquals(coins + 3, BookApp.prefs.coins)
        assertTrue(ShadowLog.getLogsForTag("EventLogger").any { it.msg == "COIN" })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rewardLayout).visibility)
        assertEquals("+3", screen.findViewById<TextView>(R.id.tvReward).text.toString())
        assertTrue("Close" in shownTexts(screen.findViewById(R.id.rewardLayout)))
        // The start screen opens only when the reward is closed, not when OK is pressed.
        assertNull(nextActivity())

        screen.click(R.id.ibCloseRewardValueDialog)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rewardLayout).visibility)
        assertStartOpened()
    }
}
