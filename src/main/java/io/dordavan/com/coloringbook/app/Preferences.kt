package io.dordavan.com.coloringbook.app

import android.content.Context

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("book_prefs", Context.MODE_PRIVATE)

    var coins: Int
        get() = prefs.getInt("coins", 0)
        set(value) = prefs.edit().putInt("coins", value).apply()

    var isShowAd: Boolean
        get() = prefs.getBoolean("show_ad", true)
        set(value) = prefs.edit().putBoolean("show_ad", value).apply()

    var isPremium: Boolean
        get() = prefs.getBoolean("premium", false)
        set(value) = prefs.edit().putBoolean("premium", value).apply()

    var isSoundEnabled: Boolean
        get() = prefs.getBoolean("sound", true)
        set(value) = prefs.edit().putBoolean("sound", value).apply()

    var lastRewardedTime: Long
        get() = prefs.getLong("last_rewarded_time", 0)
        set(value) = prefs.edit().putLong("last_rewarded_time", value).apply()

    var superBrushBought: Boolean
        get() = prefs.getBoolean("super_brush", false)
        set(value) = prefs.edit().putBoolean("super_brush", value).apply()

    var hintShown: Boolean
        get() = prefs.getBoolean("hint_shown", false)
        set(value) = prefs.edit().putBoolean("hint_shown", value).apply()

    val shareAfterSave: Boolean
        get() = prefs.getBoolean("share_after_save", true)

    fun savePurchase(productId: Int) = prefs.edit().putBoolean("purchase_$productId", true).apply()

    fun isPurchased(productId: Int) = prefs.getBoolean("purchase_$productId", false)
}
