/*
 * Tests StartActivity and the settings screen it opens, reading the intents they start with
 * nextActivity() and their analytics events from the EventLogger log tag. The tests cover the
 * wallet text, the shop button animation, and the reminder alarms with the notification their
 * receiver posts. They also cover the rate dialog with its market and web fallbacks, the play
 * button's storage permission request, navigation to the picker, settings and shop, the banner
 * tied to isShowAd, and the sound toggle.
 */
package io.dordavan.com.coloringbook

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.gms.ads.AdView
import io.dordavan.com.coloringbook.activities.PicturePickerActivity
import io.dordavan.com.coloringbook.activities.SettingsActivity
import io.dordavan.com.coloringbook.activities.ShopActivity
import io.dordavan.com.coloringbook.activities.StartActivity
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class StartScreenTest : AppTest() {
    /**
     * Null means the banner container holds no AdView, which is how an ad-free screen is
     * recognised.
     */
    private fun banner(activity: Activity) =
        activity.findViewById<ViewGroup>(R.id.vg_banners_container).let { (0 until it.childCount).map(it::getChildAt) }
            .filterIsInstance<AdView>().firstOrNull()

    @Test
    fun launchShowsTheWalletAndAnimatesTheShopButton() {
        BookApp.prefs.coins = 25
        val controller = launch(app)
        val coins = controller.get().findViewById<TextView>(R.id.tvCoins)
        assertEquals("25 coins", coins.text)
        assertTrue((controller.get().findViewById<android.view.View>(R.id.ib_shop).background as AnimationDrawable).isRunning)
        BookApp.prefs.coins = 40
        // Pausing and resuming the same activity must refresh the wallet text from 25 to 40 coins.
        controller.pause().resume()
        assertEquals("40 coins", coins.text)
    }

    @Test
    fun remindersAreScheduledAndPostedByTheReceiver() {
        launch(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm is keyed by its distance from now in whole days, rounded, so a trigger seven
        // days and a few milliseconds ahead gives 7.
        val days = alarms.associateBy { Math.round((it.triggerAtTime - SystemClock.elapsedRealtime()).toDouble() / DateUtils.DAY_IN_MILLIS) }
        assertEquals(listOf(1L, 2L, 3L, 7L, 14L, 21L), days.keys.sorted())
        // Sending the day-7 alarm's PendingIntent and idling runs its receiver, whose notification
        // is then looked up under id 7.
        days.getValue(7).operation!!.send()
        idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals(app.getString(R.string.app_notification_title), shadowOf(posted).contentTitle)
    }

    /**
     * Returns the intent started after the chosen dialog button, or null if nothing was started.
     */
    private fun rate(choice: Int): Intent? {
        launch(app).get().click(R.id.ib_rate)
        ShadowAlertDialog.getLatestAlertDialog().getButton(choice).performClick()
        idle()
        return nextActivity()
    }

    /**
     * Makes a VIEW intent for exactly this URI resolvable. With checkActivities(true), Robolectric
     * throws when starting an intent that nothing resolves.
     */
    private fun handle(uri: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })

    @Test
    fun rateOpensTheStoreOrItsWebPageAndCancelOnlyCloses() {
        shadowOf(app).checkActivities(true)
        handle("market://details?id=${app.packageName}")
        assertEquals("market://details?id=${app.packageName}", rate(DialogInterface.BUTTON_POSITIVE)!!.dataString)
        assertNull(rate(DialogInterface.BUTTON_NEGATIVE))
    }

    @Test
    fun rateFallsBackToTheWebStoreWithoutAMarketApp() {
        shadowOf(app).checkActivities(true)
        // Only the web page is resolvable here, so the market intent cannot start, and the web
        // address must be the one opened.
        handle("https://play.google.com/store/apps/details?id=${app.packageName}")
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", rate(DialogInterface.BUTTON_POSITIVE)!!.dataString)
    }

    private fun assertPicker(type: Int) = nextActivity()!!.let {
        assertEquals(PicturePickerActivity::class.java.name, it.component!!.className)
        assertEquals(type, it.getIntExtra("PICKER_TYPE_KEY", 0))
    }

    @Test
    fun playOpensNewDrawingsWhenReadingIsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        launch(app).get().click(R.id.ib_play)
        assertPicker(1001)
    }

    @Test
    fun playAsksForThePermissionAndOpensThePickerOnceGranted() {
        val activity = launch(app).get()
        activity.click(R.id.ib_play)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)
        // Drops anything started so far, so that the null check below covers only the denied
        // answer.
        nextActivity()
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(nextActivity())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertPicker(1001)
    }

    @Test
    fun myPicturesSettingsAndShopOpenTheirScreensAndLogClicks() {
        val activity = launch(app).get()
        activity.click(R.id.ib_painted_pics)
        assertPicker(1002)
        activity.click(R.id.ib_settings)
        assertEquals(SettingsActivity::class.java.name, nextActivity()!!.component!!.className)
        activity.click(R.id.ib_shop)
        assertEquals(ShopActivity::class.java.name, nextActivity()!!.component!!.className)
        // Each of the three clicks must log exactly one CLICK event.
        assertEquals(3, ShadowLog.getLogsForTag("EventLogger").count { it.msg == "CLICK" })
    }

    @Test
    fun bannerShowsOnlyWhileAdsAreOn() {
        assertTrue(banner(launch(app).get())!!.isShown)
        BookApp.prefs.isShowAd = false
        // A screen opened after ads were turned off must add no AdView.
        assertNull(banner(open<StartActivity>()))
    }

    @Test
    fun soundToggleShowsAndSavesTheSetting() {
        BookApp.prefs.isSoundEnabled = false
        val toggle = open<SettingsActivity>().findViewById<ToggleButton>(R.id.tb_sound)
        assertFalse(toggle.isChecked)
        // Showing the stored setting logs nothing; only the user's click logs a CLICK.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").isEmpty())
        toggle.performClick()
        assertTrue(BookApp.prefs.isSoundEnabled)
        assertEquals("CLICK", ShadowLog.getLogsForTag("EventLogger").single().msg)
    }
}
