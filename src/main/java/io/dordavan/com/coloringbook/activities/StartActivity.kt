/*
 * Serves as the home screen: it shows the stored coin balance, animates the shop button and routes
 * layout button taps to play, shop, settings, rating and saved pictures. It also schedules a
 * series of reminder notifications. onCreate builds a BillingManager with this activity as its
 * listener, and the only callback with an effect is onPurchasesUpdated, which hides the banner
 * once ads are off. Playing needs read permission, so startPlaying either opens the picker or asks
 * for the permission and carries on from onRequestPermissionsResult.
 */
package io.dordavan.com.coloringbook.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.Purchase
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.ads.PermissionHelper
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.app.MyNotificationPublisher
import io.dordavan.com.coloringbook.billing.BillingManager
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class StartActivity : BannerAdActivity(), BillingManager.BillingEventListener {

    private val alarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager }
    /**
     * Day offsets for reminders; each value serves as both the delay in days and the notification
     * id, so the six alarms stay distinct.
     */
    private val reminderDays = arrayOf(1, 2, 3, 7, 14, 21)

    override fun getLayoutId() = R.layout.activity_start

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shopButton = findViewById<View>(R.id.ib_shop)
        shopButton.setBackgroundResource(R.drawable.shop_icon_animation)
        val shopAnimation = shopButton.background as AnimationDrawable
        shopAnimation.start()
        BillingManager(this, this)
        // Runs on every onCreate; because each pending intent reuses its id with
        // FLAG_UPDATE_CURRENT, recreating the activity replaces each alarm and restarts its
        // countdown from now.
        reminderDays.forEach {
            scheduleNotification(it, it)
        }
    }

    override fun onResume() {
        super.onResume()
        val coinsText = findViewById<TextView>(R.id.tvCoins)
        // Refreshed in onResume rather than onCreate, so coins bought in ShopActivity show on
        // return.
        coinsText.text = getString(R.string.coin_price, BookApp.prefs.coins)
    }

    /**
     * Every tap is logged, but only the listed ids lead anywhere.
     */
    fun onButtonClick(v: View) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        when (v.id) {
            R.id.ib_play -> startPlaying()
            R.id.ib_shop -> openShop()
            R.id.ib_settings -> openSettings()
            R.id.ib_rate -> showRateDialog()
            // The number is passed to the picker under PICKER_TYPE_KEY; starting play passes 1001
            // instead.
            R.id.ib_painted_pics -> openPicker(1002)
        }
    }

    private fun startPlaying() {
        if (PermissionHelper.isReadPermissionsGranted(this))
            openPicker(1001)
        else
            PermissionHelper.requestReadPermissions(this)
    }

    private fun openSettings() {
        startActivity<SettingsActivity>()
    }

    private fun showRateDialog() {
        alert(R.string.like_app, R.string.rate_us) {
            positiveButton(R.string.rate_app) {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
                openStoreLink()
            }
            negativeButton(R.string.cancel) {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
            }
        }.show()
    }

    private fun openStoreLink() {
        val appPackageName = packageName
        // Tries the store app link first and falls back to the web store page when no activity can
        // handle it.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
        } catch (anfe: android.content.ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
        }
    }

    private fun openShop() {
        startActivity<ShopActivity>()
    }

    private fun openPicker(pickerType: Int) {
        startActivity<PicturePickerActivity>("PICKER_TYPE_KEY" to pickerType)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            // Only request code 1 is handled here: a grant reruns startPlaying, and a denial does
            // nothing.
            1 -> {
                if (PermissionHelper.isPermissionResultGranted(grantResults))
                    startPlaying()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        // Reads the preference rather than the purchase list, so the banner hides whenever ads
        // have been switched off.
        if (!BookApp.prefs.isShowAd)
            adView?.visibility = View.GONE
    }

    override fun onConsumeFinished(token: String?, responseCode: Int) {

    }

    override fun querySkuDetails() {

    }

    private fun scheduleNotification(delay: Int, notificationId: Int) {
        // Counts from elapsed time since boot; for example delay 7 fires 7 times 86,400,000 ms
        // after scheduling, and multiplying the Int by the Long constant yields a Long.
        val futureInMillis = SystemClock.elapsedRealtime() + delay * DateUtils.DAY_IN_MILLIS
        val context = this
        val builder = NotificationCompat.Builder(context)
                .setContentTitle(getString(R.string.app_notification_title))
                .setContentText(getString(R.string.app_notification_msg))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon((resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // Tapping the notification opens this activity.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, StartActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        val notification = builder.build()
        val notificationIntent = Intent(context, MyNotificationPublisher::class.java)
        notificationIntent.putExtra("notification_id", notificationId)
        // The built notification travels inside the broadcast intent for MyNotificationPublisher
        // together with its id.
        notificationIntent.putExtra("notification", notification)
        // The request code is the notification id, so each day gets its own pending intent instead
        // of overwriting the others.
        val pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // ELAPSED_REALTIME_WAKEUP lets the alarm wake the device when it fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent)
    }
}
