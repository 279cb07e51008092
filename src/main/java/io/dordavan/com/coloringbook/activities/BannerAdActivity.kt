/*
 * Gives subclass screens a shared banner ad: onCreate inflates the layout a subclass names through
 * getLayoutId and builds an AdView only when the stored isShowAd preference is true. That AdView
 * goes into the vg_banners_container frame and requests an ad, and onResume and onPause then
 * forward to the view only when it exists.
 */
package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp

abstract class BannerAdActivity : AppCompatActivity() {
    /**
     * Stays null whenever ads are off, so subclasses must null-check it; only this class can
     * assign it.
     */
    protected var adView: AdView? = null
        private set
    private val adUnitId = "YOUR_AD_UNIT_ID"

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the banner container can be found in it.
        setContentView(getLayoutId())
        if (BookApp.prefs.isShowAd) {
            adView = AdView(this)
            adView?.adUnitId = adUnitId
            adView?.adSize = AdSize.BANNER
            val vg_banners_container = findViewById<FrameLayout>(R.id.vg_banners_container)
            vg_banners_container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView?.loadAd(adRequest)
            adView?.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) adView!!.resume()
    }

    override fun onPause() {
        if (adView != null) adView!!.pause()
        super.onPause()
    }
}
