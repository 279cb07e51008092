// Stand-in for Play Billing 1.x (not served by the registry): a local billing service that
// answers unpaid. Answers come later on the main looper; nothing is offered, owned or sold
// unless a test says so through BillingStandIn.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

class Purchase(val sku: String, val purchaseToken: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val price: String)

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {
    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null

        fun setSku(sku: String): Builder = apply { this.sku = sku }
        fun setType(type: String): Builder = apply { this.skuType = type }
        fun build(): BillingFlowParams = BillingFlowParams(sku, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?) {
    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList.toList() }
        fun setType(type: String): Builder = apply { this.skuType = type }
        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(checkNotNull(listener))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Unlike Play Billing, which binds to the Play Store service, this stub always reports OK
        // on the next main-looper turn and never calls onBillingServiceDisconnected.
        later { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /** Starts a purchase flow; its outcome goes to the PurchasesUpdatedListener later. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // Unlike Play Billing, this stub shows no purchase screen and ignores activity. A sku
        // without a queued sale is answered as USER_CANCELED.
        val sku = checkNotNull(params.sku)
        val skuType = params.skuType ?: SkuType.INAPP
        later {
            val purchase = BillingStandIn.buy(sku, skuType)
            if (purchase != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            }
        }
        return BillingResponse.OK
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        later { listener.onSkuDetailsResponse(BillingResponse.OK, BillingStandIn.details(params.skusList)) }
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        later {
            val code = if (BillingStandIn.consume(purchaseToken)) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED
            listener.onConsumeResponse(code, purchaseToken)
        }
    }

    /**
     * In this stub, only purchases recorded by BillingStandIn are returned, not those of the
     * device's Play account.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponse.OK, BillingStandIn.owned(skuType))

    private fun later(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    companion object {
        /**
         * This stub ignores the context, whereas Play Billing uses it to reach the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

/** Test controls of the stand-in billing service. By default nothing is offered, sold or owned. */
object BillingStandIn {
    private val offers = linkedMapOf<String, String>()
    private val sales = mutableListOf<String>()
    private val ownedPurchases = mutableListOf<Pair<String, Purchase>>()  // sku type to purchase

    /** querySkuDetailsAsync then lists [sku] at [price] when it is asked for. */
    fun offer(sku: String, price: String) {
        offers[sku] = price
    }

    /** The next purchase flow for [sku] succeeds once with a fresh token, which is then owned. */
    fun sell(sku: String) {
        sales += sku
    }

    fun reset() {
        offers.clear()
        sales.clear()
        ownedPurchases.clear()
    }

    internal fun details(skus: List<String>): List<SkuDetails> =
        skus.mapNotNull { sku -> offers[sku]?.let { price -> SkuDetails(sku, price) } }

    internal fun buy(sku: String, skuType: String): Purchase? {
        if (!sales.remove(sku)) return null
        val purchase = Purchase(sku, UUID.randomUUID().toString())
        ownedPurchases += skuType to purchase
        return purchase
    }

    internal fun owned(skuType: String): List<Purchase> =
        ownedPurchases.filter { it.first == skuType }.map { it.second }

    internal fun consume(purchaseToken: String): Boolean =
        ownedPurchases.removeAll { it.second.purchaseToken == purchaseToken }
}
