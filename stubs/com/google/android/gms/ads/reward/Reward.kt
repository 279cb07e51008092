// Stand-in for Google Mobile Ads rewarded video types (not served by the registry); the
// working instance comes from MobileAds.getRewardedVideoAdInstance in Ads.kt.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val type: String
    val amount: Int
}

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(rewardItem: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

interface RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener?
    val isLoaded: Boolean
    fun loadAd(adUnitId: String, request: AdRequest)
    fun show()
    fun pause(context: Context)
    fun resume(context: Context)
    fun destroy(context: Context)
}
