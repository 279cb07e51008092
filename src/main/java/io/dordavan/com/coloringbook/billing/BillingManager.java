package io.dordavan.com.coloringbook.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

/**
 * Joins a screen to the billing service: the products the Shop sells, their purchase and
 * consumption, and the purchases already owned.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final List<String> PRODUCTS = Arrays.asList("premium", "coin30", "coin90", "coin300", "coin1000");

    private final Activity activity;
    private final BillingEventListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, final BillingEventListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingResponse.OK) return;
                listener.querySkuDetails();
                Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (owned.getResponseCode() == BillingResponse.OK && owned.getPurchasesList() != null)
                    listener.onPurchasesUpdated(owned.getPurchasesList());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void buyProduct(String sku, String type) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
    }

    public void querySkuDetails(SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(PRODUCTS).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    public void consumePurchase(final String token) {
        billingClient.consumeAsync(token, (responseCode, purchaseToken) -> listener.onConsumeFinished(token, responseCode));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingResponse.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
    }

    public interface BillingEventListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int responseCode);

        void querySkuDetails();
    }
}
