// Stand-in for Google Mobile Ads (not served by the registry): a local ad service that lets the
// app run. Loads answer later on the main looper and fill unless the unit id is in
// AdsStandIn.noFill; shown ads play through at once. AdsStandIn records requests and shows.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/** Test controls and records of the stand-in ad service. */
object AdsStandIn {
    /** Ad unit ids whose loads fail with no fill. */
    val noFill = mutableSetOf<String>()

    /** Ad unit id of each interstitial or rewarded load, in order. */
    val requested = mutableListOf<String>()

    /** Ad unit id of each ad actually shown, in order. */
    val shown = mutableListOf<String>()

    fun reset() {
        noFill.clear()
        requested.clear()
        shown.clear()
    }

    internal fun later(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

/** A plain coloured banner-sized view; it shows no ad content. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
        set(value) {
            field = value
            minimumHeight = dp(value?.height ?: 50)
        }

    init {
        minimumHeight = dp(50)
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * Unlike Google Mobile Ads, which fetches and displays an ad, loading does nothing in this
     * stub, so the view stays a grey box.
     */
    fun loadAd(request: AdRequest) {}
    fun resume() {}
    fun pause() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        val unitId = checkNotNull(adUnitId) { "The ad unit id must be set before loadAd" }
        AdsStandIn.requested += unitId
        isLoading = true
        AdsStandIn.later {
            isLoading = false
            if (unitId in AdsStandIn.noFill) {
                adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            } else {
                isLoaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    /**
     * In this stub, show opens no full-screen ad: it calls onAdOpened and onAdClosed at once,
     * within the same call.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        AdsStandIn.shown += adUnitId.orEmpty()
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}

object MobileAds {
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = StandInRewardedVideoAd()
}

private object TenCoins : RewardItem {
    override val type = "coins"
    override val amount = 10
}

private class StandInRewardedVideoAd : RewardedVideoAd {
    override var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var loadedUnitId: String? = null
    private var destroyed = false

    override val isLoaded: Boolean
        get() = loadedUnitId != null

    override fun loadAd(adUnitId: String, request: AdRequest) {
        AdsStandIn.requested += adUnitId
        AdsStandIn.later {
            if (destroyed) return@later
            if (adUnitId in AdsStandIn.noFill) {
                rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            } else {
                loadedUnitId = adUnitId
                rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            }
        }
    }

    override fun show() {
        val unitId = loadedUnitId ?: return
        loadedUnitId = null
        AdsStandIn.shown += unitId
        val listener = rewardedVideoAdListener ?: return
        listener.onRewardedVideoAdOpened()
        listener.onRewardedVideoStarted()
        // In this stub the reward is always 10 coins, whereas Google Mobile Ads passes the reward
        // set for the ad unit.
        listener.onRewarded(TenCoins)
        listener.onRewardedVideoCompleted()
        listener.onRewardedVideoAdClosed()
    }

    override fun pause(context: Context) {}
    override fun resume(context: Context) {}

    override fun destroy(context: Context) {
        destroyed = true
        loadedUnitId = null
        rewardedVideoAdListener = null
    }
}
