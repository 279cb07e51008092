/*
 * Runs a waterfall of 31 interstitial ad units and one rewarded video ad for a single activity.
 * The interstitial units are tried from inter150 down to inter00 in steps of five.
 * loadNextInterstitial starts loading inter150, and each listener's failure callback starts the
 * next lower unit, until inter00 is reached or stopRetrying sets retryStopped. showInterstitial
 * shows the first unit in that order that is already loaded; otherwise it sets showOnLoad, so
 * whichever unit finishes loading next shows itself at once. The rewarded video is shown through
 * showRewardedVideo, which can wait for a load to finish; each reward adds 10 coins and is
 * reported to Callback when the video closes.
 */
package io.dordavan.com.coloringbook.ads

import android.support.v7.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp

/**
 * Implements RewardedVideoAdListener itself, and init registers this object on the rewarded ad, so
 * the rewarded callbacks below are its own overrides. All ad objects are built in init from the
 * given activity, so the activity must be usable when the manager is constructed.
 */
class AdsManager(
    private val activity: AppCompatActivity,
    private val callback: Callback
) : RewardedVideoAdListener {

    // Each listener shows its ad when a show was requested; on failure it falls back to the next ad unit.
    private val inter150ListenerLazy = lazy {
        object : AdListener() {
            /**
             * Shows only when a show was requested while nothing was loaded. Clearing showOnLoad
             * means one request shows at most one ad. For example, showInterstitial() with nothing
             * loaded sets the flag true; inter150 then loads, shows and clears it, so a
             * later-loading unit stays quietly loaded.
             */
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter150Ad.show()
                    showOnLoad = false
                }
            }

            /**
             * Hands over to inter145 unless stopRetrying was called. If inter145Ad is already
             * loaded or loading, the guard in loadInter145Ad makes this a no-op, and the chain
             * goes no further from here.
             */
            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter145Ad()
                }
            }

            /**
             * Nothing reloads after the ad is dismissed, so a fresh load only starts when
             * loadNextInterstitial is called again.
             */
            override fun onAdClosed() {}
        }
    }
    /**
     * Second unit. It is loaded only from inter150's failure callback, and on its own failure it
     * hands over to inter140.
     */
    private val inter145ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    // Only one unit is ever loading at a time along the chain, so this and the
                    // other listeners do not race for the same showOnLoad request.
                    inter145Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter140Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Third unit, reached after inter150 and inter145 have both failed. It passes on to inter135.
     */
    private val inter140ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter140Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter135Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Each listener differs from the others only in which ad it shows and which loader its failure
     * calls. A change to the handover rule must be repeated in all of them.
     */
    private val inter135ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter135Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter130Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Fifth unit; on failure it passes to inter125.
     */
    private val inter130ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter130Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter125Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Sixth unit; on failure it passes to inter120.
     */
    private val inter125ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter125Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter120Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Seventh unit; on failure it passes to inter115.
     */
    private val inter120ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter120Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter115Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Eighth unit; on failure it passes to inter110.
     */
    private val inter115ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter115Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter110Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Ninth unit; on failure it passes to inter105.
     */
    private val inter110ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter110Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter105Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Tenth unit; on failure it passes to inter100.
     */
    private val inter105ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter105Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter100Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Eleventh unit. A request that fails all the way here has already made ten failed loads
     * before this one starts.
     */
    private val inter100ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter100Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter95Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twelfth unit; on failure it passes to inter90.
     */
    private val inter95ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter95Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter90Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Thirteenth unit; on failure it passes to inter85.
     */
    private val inter90ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter90Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter85Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Fourteenth unit; on failure it passes to inter80.
     */
    private val inter85ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter85Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter80Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Fifteenth unit; on failure it passes to inter75.
     */
    private val inter80ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter80Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter75Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Sixteenth unit; on failure it passes to inter70.
     */
    private val inter75ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter75Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter70Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Seventeenth unit; on failure it passes to inter65.
     */
    private val inter70ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter70Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter65Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Eighteenth unit; on failure it passes to inter60.
     */
    private val inter65ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter65Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter60Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Nineteenth unit; on failure it passes to inter55.
     */
    private val inter60ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter60Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter55Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twentieth unit; on failure it passes to inter50.
     */
    private val inter55ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter55Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter50Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-first unit; on failure it passes to inter45.
     */
    private val inter50ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter50Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter45Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-second unit; on failure it passes to inter40.
     */
    private val inter45ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter45Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter40Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-third unit; on failure it passes to inter35.
     */
    private val inter40ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter40Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter35Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-fourth unit; on failure it passes to inter30.
     */
    private val inter35ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter35Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter30Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-fifth unit; on failure it passes to inter25.
     */
    private val inter30ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter30Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter25Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-sixth unit; on failure it passes to inter20.
     */
    private val inter25ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter25Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter20Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-seventh unit; on failure it passes to inter15.
     */
    private val inter20ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter20Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter15Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-eighth unit; on failure it passes to inter10.
     */
    private val inter15ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter15Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter10Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Twenty-ninth unit; on failure it passes to inter05.
     */
    private val inter10ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter10Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter05Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Thirtieth unit; on failure it passes to inter00, the last one.
     */
    private val inter05ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter05Ad.show()
                    showOnLoad = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (!retryStopped) {
                    loadInter00Ad()
                }
            }

            override fun onAdClosed() {}
        }
    }
    /**
     * Last unit in the chain. Like the others, it still shows itself on load when a show is
     * pending.
     */
    private val inter00ListenerLazy = lazy {
        object : AdListener() {
            override fun onAdLoaded() {
                if (showOnLoad) {
                    inter00Ad.show()
                    showOnLoad = false
                }
            }

            /**
             * No handover here, so a failure at inter00 ends the chain for this round. The next
             * attempt starts again at inter150 through loadNextInterstitial.
             */
            override fun onAdFailedToLoad(errorCode: Int) {}
            override fun onAdClosed() {}
        }
    }


    /**
     * Used only by loadRewardedVideoAd. The interstitial units take their ids from string
     * resources in init instead.
     */
    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * One InterstitialAd per unit, ordered from 150 down to 00. Each is assigned once in init and
     * then reused for every load and show of that unit.
     */
    private var inter150Ad: InterstitialAd
    private var inter145Ad: InterstitialAd
    private var inter140Ad: InterstitialAd
    private var inter135Ad: InterstitialAd
    private var inter130Ad: InterstitialAd
    private var inter125Ad: InterstitialAd
    private var inter120Ad: InterstitialAd
    private var inter115Ad: InterstitialAd
    private var inter110Ad: InterstitialAd
    private var inter105Ad: InterstitialAd
    private var inter100Ad: InterstitialAd
    private var inter95Ad: InterstitialAd
    private var inter90Ad: InterstitialAd
    private var inter85Ad: InterstitialAd
    private var inter80Ad: InterstitialAd
    private var inter75Ad: InterstitialAd
    private var inter70Ad: InterstitialAd
    private var inter65Ad: InterstitialAd
    private var inter60Ad: InterstitialAd
    private var inter55Ad: InterstitialAd
    private var inter50Ad: InterstitialAd
    private var inter45Ad: InterstitialAd
    private var inter40Ad: InterstitialAd
    private var inter35Ad: InterstitialAd
    private var inter30Ad: InterstitialAd
    private var inter25Ad: InterstitialAd
    private var inter20Ad: InterstitialAd
    private var inter15Ad: InterstitialAd
    private var inter10Ad: InterstitialAd
    private var inter05Ad: InterstitialAd
    private var inter00Ad: InterstitialAd

    /**
     * Obtained from MobileAds in init. This manager sets itself as the object's listener there.
     */
    private var rewardedVideoAd: RewardedVideoAd

    /**
     * Set by showRewardedVideo when it must wait for a load. onRewardedVideoAdLoaded consumes it
     * to show the video as soon as loading finishes.
     */
    private var showOnLoadPending = false

    /**
     * Shared by all 31 listeners. The first unit to load while this is true is shown and clears
     * it. It is public, so callers can also set or clear it directly.
     */
    var showOnLoad = false

    /**
     * Set by onRewarded, then reported and reset in onRewardedVideoAdClosed. Each close therefore
     * reports only a reward granted since the previous close.
     */
    private var rewardEarned = false

    /**
     * Once true it stays true, since no code here resets it. From then on failures no longer hand
     * over to lower units, but direct loads still work.
     */
    private var retryStopped = false

    /**
     * Each getter returns its lazy value. The first call builds the listener, and later calls
     * return that same object.
     */
    private fun getInter150Listener(): AdListener {
        return inter150ListenerLazy.value
    }

    private fun getInter145Listener(): AdListener {
        return inter145ListenerLazy.value
    }

    private fun getInter140Listener(): AdListener {
        return inter140ListenerLazy.value
    }

    private fun getInter135Listener(): AdListener {
        return inter135ListenerLazy.value
    }

    private fun getInter130Listener(): AdListener {
        return inter130ListenerLazy.value
    }

    private fun getInter125Listener(): AdListener {
        return inter125ListenerLazy.value
    }

    private fun getInter120Listener(): AdListener {
        return inter120ListenerLazy.value
    }

    private fun getInter115Listener(): AdListener {
        return inter115ListenerLazy.value
    }

    private fun getInter110Listener(): AdListener {
        return inter110ListenerLazy.value
    }

    private fun getInter105Listener(): AdListener {
        return inter105ListenerLazy.value
    }

    private fun getInter100Listener(): AdListener {
        return inter100ListenerLazy.value
    }

    private fun getInter95Listener(): AdListener {
        return inter95ListenerLazy.value
    }

    private fun getInter90Listener(): AdListener {
        return inter90ListenerLazy.value
    }

    private fun getInter85Listener(): AdListener {
        return inter85ListenerLazy.value
    }

    private fun getInter80Listener(): AdListener {
        return inter80ListenerLazy.value
    }

    private fun getInter75Listener(): AdListener {
        return inter75ListenerLazy.value
    }

    private fun getInter70Listener(): AdListener {
        return inter70ListenerLazy.value
    }

    private fun getInter65Listener(): AdListener {
        return inter65ListenerLazy.value
    }

    private fun getInter60Listener(): AdListener {
        return inter60ListenerLazy.value
    }

    private fun getInter55Listener(): AdListener {
        return inter55ListenerLazy.value
    }

    private fun getInter50Listener(): AdListener {
        return inter50ListenerLazy.value
    }

    private fun getInter45Listener(): AdListener {
        return inter45ListenerLazy.value
    }

    private fun getInter40Listener(): AdListener {
        return inter40ListenerLazy.value
    }

    private fun getInter35Listener(): AdListener {
        return inter35ListenerLazy.value
    }

    private fun getInter30Listener(): AdListener {
        return inter30ListenerLazy.value
    }

    private fun getInter25Listener(): AdListener {
        return inter25ListenerLazy.value
    }

    private fun getInter20Listener(): AdListener {
        return inter20ListenerLazy.value
    }

    private fun getInter15Listener(): AdListener {
        return inter15ListenerLazy.value
    }

    private fun getInter10Listener(): AdListener {
        return inter10ListenerLazy.value
    }

    private fun getInter05Listener(): AdListener {
        return inter05ListenerLazy.value
    }

    private fun getInter00Listener(): AdListener {
        return inter00ListenerLazy.value
    }

    /**
     * Each unit gets its ad object, an id from the string resource with the matching number, and
     * its own listener. This must happen before any loadAd call, because the failure handover
     * relies on each object already carrying its listener.
     */
    init {
        inter150Ad = InterstitialAd(activity)
        inter150Ad.adUnitId = activity.getString(R.string.inter150)
        inter150Ad.adListener = getInter150Listener()

        inter145Ad = InterstitialAd(activity)
        inter145Ad.adUnitId = activity.getString(R.string.inter145)
        inter145Ad.adListener = getInter145Listener()

        inter140Ad = InterstitialAd(activity)
        inter140Ad.adUnitId = activity.getString(R.string.inter140)
        inter140Ad.adListener = getInter140Listener()

        inter135Ad = InterstitialAd(activity)
        inter135Ad.adUnitId = activity.getString(R.string.inter135)
        inter135Ad.adListener = getInter135Listener()

        inter130Ad = InterstitialAd(activity)
        inter130Ad.adUnitId = activity.getString(R.string.inter130)
        inter130Ad.adListener = getInter130Listener()

        inter125Ad = InterstitialAd(activity)
        inter125Ad.adUnitId = activity.getString(R.string.inter125)
        inter125Ad.adListener = getInter125Listener()

        inter120Ad = InterstitialAd(activity)
        inter120Ad.adUnitId = activity.getString(R.string.inter120)
        inter120Ad.adListener = getInter120Listener()

        inter115Ad = InterstitialAd(activity)
        inter115Ad.adUnitId = activity.getString(R.string.inter115)
        inter115Ad.adListener = getInter115Listener()

        inter110Ad = InterstitialAd(activity)
        inter110Ad.adUnitId = activity.getString(R.string.inter110)
        inter110Ad.adListener = getInter110Listener()

        inter105Ad = InterstitialAd(activity)
        inter105Ad.adUnitId = activity.getString(R.string.inter105)
        inter105Ad.adListener = getInter105Listener()

        inter100Ad = InterstitialAd(activity)
        inter100Ad.adUnitId = activity.getString(R.string.inter100)
        inter100Ad.adListener = getInter100Listener()

        inter95Ad = InterstitialAd(activity)
        inter95Ad.adUnitId = activity.getString(R.string.inter95)
        inter95Ad.adListener = getInter95Listener()

        inter90Ad = InterstitialAd(activity)
        inter90Ad.adUnitId = activity.getString(R.string.inter90)
        inter90Ad.adListener = getInter90Listener()

        inter85Ad = InterstitialAd(activity)
        inter85Ad.adUnitId = activity.getString(R.string.inter85)
        inter85Ad.adListener = getInter85Listener()

        inter80Ad = InterstitialAd(activity)
        inter80Ad.adUnitId = activity.getString(R.string.inter80)
        inter80Ad.adListener = getInter80Listener()

        inter75Ad = InterstitialAd(activity)
        inter75Ad.adUnitId = activity.getString(R.string.inter75)
        inter75Ad.adListener = getInter75Listener()

        inter70Ad = InterstitialAd(activity)
        inter70Ad.adUnitId = activity.getString(R.string.inter70)
        inter70Ad.adListener = getInter70Listener()

        inter65Ad = InterstitialAd(activity)
        inter65Ad.adUnitId = activity.getString(R.string.inter65)
        inter65Ad.adListener = getInter65Listener()

        inter60Ad = InterstitialAd(activity)
        inter60Ad.adUnitId = activity.getString(R.string.inter60)
        inter60Ad.adListener = getInter60Listener()

        inter55Ad = InterstitialAd(activity)
        inter55Ad.adUnitId = activity.getString(R.string.inter55)
        inter55Ad.adListener = getInter55Listener()

        inter50Ad = InterstitialAd(activity)
        inter50Ad.adUnitId = activity.getString(R.string.inter50)
        inter50Ad.adListener = getInter50Listener()

        inter45Ad = InterstitialAd(activity)
        inter45Ad.adUnitId = activity.getString(R.string.inter45)
        inter45Ad.adListener = getInter45Listener()

        inter40Ad = InterstitialAd(activity)
        inter40Ad.adUnitId = activity.getString(R.string.inter40)
        inter40Ad.adListener = getInter40Listener()

        inter35Ad = InterstitialAd(activity)
        inter35Ad.adUnitId = activity.getString(R.string.inter35)
        inter35Ad.adListener = getInter35Listener()

        inter30Ad = InterstitialAd(activity)
        inter30Ad.adUnitId = activity.getString(R.string.inter30)
        inter30Ad.adListener = getInter30Listener()

        inter25Ad = InterstitialAd(activity)
        inter25Ad.adUnitId = activity.getString(R.string.inter25)
        inter25Ad.adListener = getInter25Listener()

        inter20Ad = InterstitialAd(activity)
        inter20Ad.adUnitId = activity.getString(R.string.inter20)
        inter20Ad.adListener = getInter20Listener()

        inter15Ad = InterstitialAd(activity)
        inter15Ad.adUnitId = activity.getString(R.string.inter15)
        inter15Ad.adListener = getInter15Listener()

        inter10Ad = InterstitialAd(activity)
        inter10Ad.adUnitId = activity.getString(R.string.inter10)
        inter10Ad.adListener = getInter10Listener()

        inter05Ad = InterstitialAd(activity)
        inter05Ad.adUnitId = activity.getString(R.string.inter05)
        inter05Ad.adListener = getInter05Listener()

        inter00Ad = InterstitialAd(activity)
        inter00Ad.adUnitId = activity.getString(R.string.inter00)
        inter00Ad.adListener = getInter00Listener()


        // Registers this manager as the listener, so the onRewarded* overrides below receive the
        // rewarded ad's events.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
        rewardedVideoAd.rewardedVideoAdListener = this
    }

    /**
     * Loads a new rewarded video ad.
     */
    fun loadRewardedVideoAd() {
        // Each call builds a new AdRequest. The outcome arrives in onRewardedVideoAdLoaded or
        // onRewardedVideoAdFailedToLoad.
        rewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    /**
     * When no video is ready, it records the request and starts a load. onRewardedVideoAdLoaded
     * then calls back into this method, which by then finds isLoaded true and shows the video. For
     * example: first call, nothing loaded, pending becomes true; load succeeds; callback calls
     * this again; video shows.
     */
    fun showRewardedVideo() {
        if (!rewardedVideoAd.isLoaded) {
            showOnLoadPending = true
            loadRewardedVideoAd()
        } else {
            rewardedVideoAd.show()
        }
    }

    /**
     * Starts the chain at inter150 only when no unit is currently loading. If any unit is loading,
     * a chain is already running, and showOnLoad is cleared so that load does not show itself
     * unrequested. If inter150Ad is already loaded, loadInter150Ad does nothing and no new load
     * starts.
     */
    fun loadNextInterstitial() {
        if (!inter150Ad.isLoading && !inter145Ad.isLoading && !inter140Ad.isLoading && !inter135Ad.isLoading && !inter130Ad.isLoading && !inter125Ad.isLoading && !inter120Ad.isLoading &&
            !inter115Ad.isLoading && !inter110Ad.isLoading && !inter105Ad.isLoading && !inter100Ad.isLoading && !inter95Ad.isLoading && !inter90Ad.isLoading && !inter85Ad.isLoading &&
            !inter80Ad.isLoading && !inter75Ad.isLoading && !inter70Ad.isLoading && !inter65Ad.isLoading && !inter60Ad.isLoading && !inter55Ad.isLoading && !inter50Ad.isLoading &&
            !inter45Ad.isLoading && !inter40Ad.isLoading && !inter35Ad.isLoading && !inter30Ad.isLoading && !inter25Ad.isLoading && !inter20Ad.isLoading && !inter15Ad.isLoading &&
            !inter10Ad.isLoading && !inter05Ad.isLoading && !inter00Ad.isLoading
        ) loadInter150Ad() else showOnLoad = false
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter150Ad() {
        // Skipping when loaded keeps an unshown ad ready. Skipping when loading avoids a second
        // request on the same object.
        if (!inter150Ad.isLoaded && !inter150Ad.isLoading) inter150Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter145Ad() {
        // Reached only from inter150's failure callback while retryStopped is false.
        if (!inter145Ad.isLoaded && !inter145Ad.isLoading) inter145Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter140Ad() {
        // Reached only from inter145's failure callback; the same guard applies.
        if (!inter140Ad.isLoaded && !inter140Ad.isLoading) inter140Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter135Ad() {
        if (!inter135Ad.isLoaded && !inter135Ad.isLoading) inter135Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter130Ad() {
        // Each loader down the chain uses the same guard, so a unit that is still loaded from an
        // earlier round is skipped and ends the handover.
        if (!inter130Ad.isLoaded && !inter130Ad.isLoading) inter130Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter125Ad() {
        if (!inter125Ad.isLoaded && !inter125Ad.isLoading) inter125Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter120Ad() {
        if (!inter120Ad.isLoaded && !inter120Ad.isLoading) inter120Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter115Ad() {
        if (!inter115Ad.isLoaded && !inter115Ad.isLoading) inter115Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter110Ad() {
        if (!inter110Ad.isLoaded && !inter110Ad.isLoading) inter110Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter105Ad() {
        if (!inter105Ad.isLoaded && !inter105Ad.isLoading) inter105Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter100Ad() {
        // Loaders below this point follow the same pattern; each is reached only through the
        // failure callback of the unit one step above.
        if (!inter100Ad.isLoaded && !inter100Ad.isLoading) inter100Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter95Ad() {
        if (!inter95Ad.isLoaded && !inter95Ad.isLoading) inter95Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter90Ad() {
        if (!inter90Ad.isLoaded && !inter90Ad.isLoading) inter90Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter85Ad() {
        if (!inter85Ad.isLoaded && !inter85Ad.isLoading) inter85Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter80Ad() {
        if (!inter80Ad.isLoaded && !inter80Ad.isLoading) inter80Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter75Ad() {
        if (!inter75Ad.isLoaded && !inter75Ad.isLoading) inter75Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter70Ad() {
        if (!inter70Ad.isLoaded && !inter70Ad.isLoading) inter70Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter65Ad() {
        if (!inter65Ad.isLoaded && !inter65Ad.isLoading) inter65Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter60Ad() {
        if (!inter60Ad.isLoaded && !inter60Ad.isLoading) inter60Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter55Ad() {
        if (!inter55Ad.isLoaded && !inter55Ad.isLoading) inter55Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter50Ad() {
        // No new AdRequest is reused across units; each load builds its own.
        if (!inter50Ad.isLoaded && !inter50Ad.isLoading) inter50Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter45Ad() {
        if (!inter45Ad.isLoaded && !inter45Ad.isLoading) inter45Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter40Ad() {
        if (!inter40Ad.isLoaded && !inter40Ad.isLoading) inter40Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter35Ad() {
        if (!inter35Ad.isLoaded && !inter35Ad.isLoading) inter35Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter30Ad() {
        if (!inter30Ad.isLoaded && !inter30Ad.isLoading) inter30Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter25Ad() {
        if (!inter25Ad.isLoaded && !inter25Ad.isLoading) inter25Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter20Ad() {
        if (!inter20Ad.isLoaded && !inter20Ad.isLoading) inter20Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter15Ad() {
        if (!inter15Ad.isLoaded && !inter15Ad.isLoading) inter15Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter10Ad() {
        if (!inter10Ad.isLoaded && !inter10Ad.isLoading) inter10Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter05Ad() {
        // Reached only from inter10's failure callback.
        if (!inter05Ad.isLoaded && !inter05Ad.isLoading) inter05Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Loads a new interstitial ad.
     */
    private fun loadInter00Ad() {
        // End of the chain, reached only from inter05's failure callback. If this load fails,
        // nothing further is tried.
        if (!inter00Ad.isLoaded && !inter00Ad.isLoading) inter00Ad.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * Shows an interstitial ad.
     */
    fun showInterstitial(showOnLoad: Boolean = true) {
        // When none is loaded yet, remember whether the next one to load should be shown.
        if (inter150Ad.isLoaded) inter150Ad.show() else if (inter145Ad.isLoaded) inter145Ad.show() else if (inter140Ad.isLoaded) inter140Ad.show() else if (inter135Ad.isLoaded) inter135Ad.show() else if (inter130Ad.isLoaded) inter130Ad.show() else if (inter125Ad.isLoaded) inter125Ad.show() else if (inter120Ad.isLoaded) inter120Ad.show() else if (inter115Ad.isLoaded) inter115Ad.show() else if (inter110Ad.isLoaded) inter110Ad.show() else if (inter105Ad.isLoaded) inter105Ad.show() else if (inter100Ad.isLoaded) inter100Ad.show() else if (inter95Ad.isLoaded) inter95Ad.show() else if (inter90Ad.isLoaded) inter90Ad.show() else if (inter85Ad.isLoaded) inter85Ad.show() else if (inter80Ad.isLoaded) inter80Ad.show() else if (inter75Ad.isLoaded) inter75Ad.show() else if (inter70Ad.isLoaded) inter70Ad.show() else if (inter65Ad.isLoaded) inter65Ad.show() else if (inter60Ad.isLoaded) inter60Ad.show() else if (inter55Ad.isLoaded) inter55Ad.show() else if (inter50Ad.isLoaded) inter50Ad.show() else if (inter45Ad.isLoaded) inter45Ad.show() else if (inter40Ad.isLoaded) inter40Ad.show() else if (inter35Ad.isLoaded) inter35Ad.show() else if (inter30Ad.isLoaded) inter30Ad.show() else if (inter25Ad.isLoaded) inter25Ad.show() else if (inter20Ad.isLoaded) inter20Ad.show() else if (inter15Ad.isLoaded) inter15Ad.show() else if (inter10Ad.isLoaded) inter10Ad.show() else if (inter05Ad.isLoaded) inter05Ad.show() else if (inter00Ad.isLoaded) inter00Ad.show() else this.showOnLoad = showOnLoad
    }

    /**
     * Starts loading the next video before reporting, so a later showRewardedVideo may find it
     * ready. The flag is reset only after the callback has read it; swapping these steps would
     * always report false.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
        callback.onRewardedVideoClosed(rewardEarned)
        rewardEarned = false
    }

    /**
     * Shows only when a show was requested while nothing was loaded; otherwise the loaded video
     * waits for the next showRewardedVideo call. The pending flag is cleared after the show call,
     * which now takes the isLoaded branch.
     */
    override fun onRewardedVideoAdLoaded() {
        if (showOnLoadPending) {
            showRewardedVideo()
            showOnLoadPending = false
        }
    }

    /**
     * These rewarded events need no handling here and are left empty.
     */
    override fun onRewardedVideoStarted() {}
    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoAdOpened() {}
    override fun onRewardedVideoCompleted() {}

    /**
     * Adds a fixed 10 coins no matter what rewardItem carries; for example, 25 coins become 35.
     * The flag is read later, when the video closes.
     */
    override fun onRewarded(rewardItem: RewardItem) {
        BookApp.prefs.coins += 10
        rewardEarned = true
    }

    /**
     * Only the callback is told of the failure. showOnLoadPending is not cleared here, so a later
     * successful load will still show the video at once.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        callback.onRewardedVideoFailedToLoad()
    }

    /**
     * Passes the activity to the rewarded ad object; the interstitial objects have no matching
     * pause call here.
     */
    fun pauseRewardedVideo() {
        rewardedVideoAd.pause(activity)
    }

    /**
     * Counterpart of pauseRewardedVideo, using the same activity.
     */
    fun resumeRewardedVideo() {
        rewardedVideoAd.resume(activity)
    }

    /**
     * Releases the rewarded ad for this activity. None of the other rewarded calls in this class
     * are guarded against use after this.
     */
    fun destroyRewardedVideo() {
        rewardedVideoAd.destroy(activity)
    }

    /**
     * Affects only the handover in the failure callbacks. Loads already in progress,
     * loadNextInterstitial, showInterstitial and the rewarded video all keep working.
     */
    fun stopRetrying() {
        retryStopped = true
    }

    /**
     * Receives only rewarded video outcomes; interstitial events are not reported through it.
     */
    interface Callback {
        /**
         * rewarded is true only when onRewarded fired since the previous close.
         */
        fun onRewardedVideoClosed(rewarded: Boolean)
        /**
         * Called on every failed rewarded load, including loads started by onRewardedVideoAdClosed
         * that the user never asked to show.
         */
        fun onRewardedVideoFailedToLoad()
    }

}
