/*
 * Tests ShopActivity against BillingStandIn, which answers on the main looper. Each test idles
 * after opening the shop, so its connection and price query finish, and again after a buy click,
 * so the purchase and consume answers arrive. shop() clicks the start screen's shop button and
 * opens the intent it started, so it can be called twice on one start screen. Tests cover prices,
 * coin packs, premium turning ads off, failed purchases, and a start screen that learns of premium
 * late.
 */
package io.dordavan.com.coloringbook

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingStandIn
import io.dordavan.com.coloringbook.activities.ShopActivity
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ShopTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.banners() = findViewById<ViewGroup>(R.id.vg_banners_container)

    private fun shop(start: Activity): ShopActivity {
        start.click(R.id.ib_shop)
        return open(nextActivity())
    }

    @Test
    fun pricesComeFromBilling() {
        listOf("premium" to "$4.99", "coin30" to "$0.99", "coin90" to "$1.99", "coin300" to "$4.49", "coin1000" to "$9.99")
            .forEach { BillingStandIn.offer(it.first, it.second) }
        val shop = shop(launch(app).get())
        idle()
        assertEquals(listOf("$0.99", "$1.99", "$4.49", "$9.99"),
            listOf(R.id.bBuy30, R.id.bBuy90, R.id.bBuy300, R.id.bBuy1000).map { shop.text(it) })
        // The premium price carries this prefix, while the coin buttons show the bare prices.
        assertEquals("Today only: $4.99", shop.text(R.id.tvPremiumPrice))
        assertTrue("Back" in shownTexts(shop.window.decorView))
    }

    @Test
    fun boughtCoinPackIsConsumedAndAdded() {
        BookApp.prefs.coins = 5
        val shop = shop(launch(app).get())
        idle()
        BillingStandIn.sell("coin90")
        shop.click(R.id.bBuy90)
        idle()
        // 5 stored coins plus the 90-coin pack give 95.
        assertEquals(95, BookApp.prefs.coins)
        assertTrue(shop.shown(R.id.rewardLayout))
        assertEquals("+90", shop.text(R.id.tvReward))
    }

    @Test
    fun premiumTurnsAdsOff() {
        val start = launch(app).get()
        val shop = shop(start)
        idle()
        val banner = shop.banners().getChildAt(0)
        assertTrue(banner.isShown)
        BillingStandIn.sell("premium")
        shop.click(R.id.bBuyPremium)
        idle()
        assertTrue(BookApp.prefs.isPremium)
        assertTrue(ShadowLog.getLogsForTag("EventLogger").any { it.msg == "PURCHASE_COMPLETED" })
        assertFalse(BookApp.prefs.isShowAd)
        assertEquals(View.GONE, banner.visibility)
        assertEquals("Premium purchased. Ads are off.", ShadowToast.getTextOfLatestToast())
        assertFalse(shop.shown(R.id.bBuyPremium))
        // A shop opened after the purchase adds no banner at all, rather than adding one and
        // hiding it.
        assertEquals(0, shop(start).banners().childCount)
    }

    @Test
    fun unsoldPurchaseAndRefusedConsume() {
        val start = launch(app).get()
        val shop = shop(start)
        idle()
        shop.click(R.id.bBuy30)
        idle()
        // With no sale queued, the purchase is answered USER_CANCELED, which must change no coins
        // and show neither the reward nor an alert.
        assertEquals(0, BookApp.prefs.coins)
        assertFalse(shop.shown(R.id.rewardLayout))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // a second Shop opened while the first one's purchase is on its way also sees it owned and consumes it
        BillingStandIn.sell("coin90")
        shop.click(R.id.bBuy90)
        val second = shop(start)
        idle()
        // Both shops consume the same token, and consuming removes it, so one of the two consumes
        // is answered ITEM_NOT_OWNED. The coins must still be added only once, and the test
        // expects that refused consume to show the alert below.
        assertEquals(90, BookApp.prefs.coins)
        assertFalse(second.shown(R.id.rewardLayout))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertEquals("Purchase failed" to "The purchase could not be completed. Please try again.",
            shadowOf(alert).title.toString() to shadowOf(alert).message.toString())
    }

    @Test
    fun startScreenHidesBannerWhenOwnedPurchasesComeWithAdsOff() {
        val shop = shop(launch(app).get())
        idle()
        BillingStandIn.sell("premium")
        shop.click(R.id.bBuyPremium)
        // the start screen opens again, and gets a banner, before the premium purchase is reported
        val start = launch(app).get()
        // The premium purchase is answered during this idle, after the new start screen has
        // already added its banner, which must then be hidden.
        idle()
        assertFalse(BookApp.prefs.isShowAd)
        assertEquals(View.GONE, start.banners().getChildAt(0).visibility)
    }
}
