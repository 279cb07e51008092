/*
 * Runs the in-app store. Buy buttons start purchases of fixed product ids through BillingManager,
 * which reports back to this activity as its event listener. querySkuDetails fills the buttons
 * with store prices, and onPurchasesUpdated unlocks premium at once but sends coin packs off to be
 * consumed. onConsumeFinished then turns a consumed pack into a coin grant shown in the reward
 * overlay. The purchaseSkus map is the only link between those two callbacks, so a pack is
 * credited only after its consumption reports success.
 */
package io.dordavan.com.coloringbook.activities

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsResponseListener
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.billing.BillingManager
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class ShopActivity : BannerAdActivity(), View.OnClickListener, BillingManager.BillingEventListener {

    /**
     * The activity is passed as both constructor arguments, and lazy delays construction until
     * first use.
     */
    private val billingManager by lazy {
        BillingManager(this, this)
    }

    // purchase token -> sku of purchases waiting to be consumed
    private val purchaseSkus = mutableMapOf<String, String>()

    override fun getLayoutId() = R.layout.activity_shop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.bBuyPremium).setOnClickListener(this)
        findViewById<Button>(R.id.bBuy30).setOnClickListener(this)
        findViewById<Button>(R.id.bBuy90).setOnClickListener(this)
        findViewById<Button>(R.id.bBuy300).setOnClickListener(this)
        findViewById<Button>(R.id.bBuy1000).setOnClickListener(this)
        // The close button and a tap anywhere on the overlay both hide the reward layout.
        findViewById<ImageButton>(R.id.ibCloseRewardValueDialog).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.GONE }
        findViewById<ConstraintLayout>(R.id.rewardLayout).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.GONE }
        // Touching the lazy property forces the BillingManager to exist as soon as the screen
        // starts rather than on the first buy tap.
        billingManager
    }

    override fun onClick(v: View) {
        // Every click is logged, including the back button.
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        when (v.id) {
            R.id.ib_back -> {
                onBackPressed()
            }
            R.id.bBuyPremium -> {
                billingManager.buyProduct("premium", "inapp")
            }
            R.id.bBuy30 -> {
                billingManager.buyProduct("coin30", "inapp")
            }
            R.id.bBuy90 -> {
                billingManager.buyProduct("coin90", "inapp")
            }
            R.id.bBuy300 -> {
                billingManager.buyProduct("coin300", "inapp")
            }
            R.id.bBuy1000 -> {
                billingManager.buyProduct("coin1000", "inapp")
            }
        }
    }

    override fun querySkuDetails() {
        // Prices arrive asynchronously; a null list leaves the texts as the layout set them, and
        // skus not listed below are ignored.
        billingManager.querySkuDetails(SkuDetailsResponseListener { responseCode, skuList ->
            if (skuList != null) {
                for (skuDetails in skuList) {
                    when (skuDetails.sku) {
                        "coin30" -> {
                            val button = findViewById<Button>(R.id.bBuy30)
                            button.text = skuDetails.price
                        }
                        "coin90" -> {
                            val button = findViewById<Button>(R.id.bBuy90)
                            button.text = skuDetails.price
                        }
                        "coin300" -> {
                            val button = findViewById<Button>(R.id.bBuy300)
                            button.text = skuDetails.price
                        }
                        "coin1000" -> {
                            val button = findViewById<Button>(R.id.bBuy1000)
                            button.text = skuDetails.price
                        }
                        "premium" -> {
                            val premiumPriceText = findViewById<TextView>(R.id.tvPremiumPrice)
                            // The premium price is shown through the today_only format string
                            // rather than raw.
                            premiumPriceText.text = getString(R.string.today_only, skuDetails.price)
                        }
                    }
                }
            }
        })
    }

    /**
     * Adds to the stored balance before showing the overlay; for example coin300 raises a balance
     * of 50 to 350, and the text shows 300 through coin_reward.
     */
    private fun grantCoins(coins: Int) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.COIN)
        BookApp.prefs.coins += coins

        val tvReward = findViewById<TextView>(R.id.tvReward)
        tvReward.text = getString(R.string.coin_reward, coins)
        findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.VISIBLE
        val rewardImageView = findViewById<View>(R.id.v_reward_value_coin_bg)
        // Setting the animation as the background on each grant and reading it back gives a
        // drawable whose start() plays the coin frames.
        rewardImageView.setBackgroundResource(R.drawable.coin_animation)
        val rewardAnimation = rewardImageView.background as AnimationDrawable
        rewardAnimation.start()
    }

    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        for (purchase in purchaseList) {
            when (purchase.sku) {
                "premium" -> {
                    // Premium is never consumed: it sets isPremium, turns off isShowAd for later
                    // screens, hides this screen's banner if one exists and removes the buy
                    // button.
                    BookApp.instance.analytics.purchaseCompleted()
                    BookApp.prefs.isPremium = true
                    BookApp.prefs.isShowAd = false
                    adView?.visibility = View.GONE
                    Toast.makeText(this, R.string.premium_purchased, Toast.LENGTH_SHORT).show()
                    findViewById<LinearLayout>(R.id.bBuyPremium).visibility = View.GONE
                }
                "coin30", "coin90", "coin300", "coin1000" -> {
                    // The sku is stored under its token before consuming, because
                    // onConsumeFinished receives only the token; for example token t1 for coin90
                    // is stored as t1 to coin90.
                    purchaseSkus[purchase.purchaseToken] = purchase.sku
                    billingManager.consumePurchase(purchase.purchaseToken)
                }
            }
        }
    }

    override fun onConsumeFinished(token: String, responseCode: Int) {
        // A response code of 0 is the only one treated as success; any other code shows an error
        // and grants nothing.
        if (responseCode == 0) {
            // A token with no recorded sku becomes an empty string, which shows the same error
            // instead of granting coins.
            val product = purchaseSkus[token] ?: ""
            if (product.isEmpty()) {
                alert(R.string.error, R.string.alert_error_consuming) { okButton { } }.show()
            } else {
                // Each pack id maps to its fixed coin amount.
                when(product) {
                    "coin30" -> grantCoins(30)
                    "coin90" -> grantCoins(90)
                    "coin300" -> grantCoins(300)
                    "coin1000" -> grantCoins(1000)
                }
            }
        } else {
            alert(R.string.error, R.string.alert_error_consuming) { okButton { } }.show()
        }
    }
}
