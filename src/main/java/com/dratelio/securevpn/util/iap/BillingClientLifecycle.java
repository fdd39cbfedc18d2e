/*
 * Wraps one Play Billing client for the whole app. The first getInstance call builds it with
 * pending purchases enabled and starts the store connection. When setup succeeds, the store flag
 * in BaseActivity is raised and the subscription details are loaded into
 * HelperClass.skusWithSkuDetails. Purchases started through launchBillingFlow come back in
 * onPurchasesUpdated and are posted to purchaseUpdateEvent for observers, which can then call
 * acknowledgePurchase.
 */
package com.dratelio.securevpn.util.iap;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.activities.BaseActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one connection to the Play Store billing client. It connects when first asked for,
 * loads the details of the plans the screens sell, and hands the purchases the store reports to
 * the screens through purchaseUpdateEvent.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";

    // The subscriptions the screens sell.
    private static final List<String> SKUS = Arrays.asList(
            "week.hotvpn.com", "month.hotvpn.com", "6months.hotvpn.com", "year.hotvpn.com", "retriv.hotvpn.com");

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    // The purchases the store reported last.
    public MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();

    private BillingClient billingClient;

    /**
     * This object is both the purchases listener and the connection-state listener, so setup
     * results and purchases all arrive in the methods below.
     */
    private BillingClientLifecycle(Application app) {
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            // The app argument is used only on the first call; later calls return the existing
            // client whatever they pass. The second null check inside the lock stops two threads
            // from both building a client.
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Without a store connection isConnected_to_store stays false, and the screens start no
     * purchase.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Only a successful setup raises the flag and loads the plan details; any other result
        // changes neither.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BaseActivity.isConnected_to_store = true;
            querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // Lowered so the screens start no purchase while the connection is down.
        BaseActivity.isConnected_to_store = false;
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(SKUS)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                // A failed query or a null list is only logged, so skusWithSkuDetails keeps its
                // earlier value, which is null if nothing has loaded yet.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    return;
                }
                // Keyed by the SKU ids used in SKUS, so a plan is looked up by the same id; any
                // SKU the store does not return is absent from the map.
                Map<String, SkuDetails> skusWithSkuDetails = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                }
                // Each load assigns a new LiveData object, so readers must read the field again
                // rather than keep an earlier reference.
                HelperClass.skusWithSkuDetails = new MutableLiveData<>(skusWithSkuDetails);
            }
        });
    }

    /**
     * Called by the billing client with the purchases made or updated.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // A cancelled or failed purchase, or a null list, posts nothing. postValue works from any
        // thread; if several values are posted before the main thread runs, observers get only the
        // last.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseUpdateEvent.postValue(purchases);
        }
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // Acknowledges the purchase with the given token; the result is only logged.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
        });
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The launch result is only logged here; the purchase itself comes back later through
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }
}
