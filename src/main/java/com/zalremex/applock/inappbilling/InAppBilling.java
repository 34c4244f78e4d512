package com.zalremex.applock.inappbilling;

import android.app.Activity;
import android.widget.Toast;

import com.zalremex.applock.R;
import com.zalremex.applock.utils.PrefUtils;

import store.billing.StoreBilling;

/**
 * The remove-ads purchase. It connects to the store when made; premium() starts the purchase. Only
 * the store's word that the product is owned sets pref_is_purchased, and then the screen's ads are
 * refreshed (hidden).
 */
public class InAppBilling implements StoreBilling.Listener {

    public static final String SKU_REMOVE_ADS = "remove_ads";

    private final Activity activity;
    private final ADRefresh adRefresh;
    private StoreBilling store;

    public InAppBilling(Activity activity, String base64Key, ADRefresh adRefresh) {
        this.activity = activity;
        this.adRefresh = adRefresh;
        store = new StoreBilling(base64Key, this);
        store.connect();
    }

    public void premium() {
        if (store != null) {
            store.purchase(activity, SKU_REMOVE_ADS);
        }
    }

    public void destroy() {
        if (store != null) {
            store.disconnect();
            store = null;
        }
    }

    @Override
    public void onConnected() {
        if (store != null && store.isOwned(SKU_REMOVE_ADS)) {
            setPurchased();
        }
    }

    @Override
    public void onPurchaseResult(String sku, boolean bought) {
        if (!SKU_REMOVE_ADS.equals(sku)) {
            return;
        }
        if (bought) {
            setPurchased();
        } else {
            Toast.makeText(activity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
        }
    }

    private void setPurchased() {
        new PrefUtils(activity).put(R.string.pref_is_purchased, true).apply();
        adRefresh.refreshAds();
    }
}
