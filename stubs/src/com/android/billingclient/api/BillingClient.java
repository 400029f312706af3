/*
 * Stand-in for Google Play Billing's BillingClient. The real library is served only from Google's
 * repository and works through the Play Store on a device, neither of which can be had here: this
 * plain replacement holds only what the library calls, and does the Play side's work locally.
 * - Products come from a catalogue: catalogue.json on the class path (stubs/catalogue.json), or
 *   the JSON file that the system property "billing.catalogue" names.
 * - Owned purchases are kept for the whole process, as on a device's account, by purchase token.
 * - It answers unpaid: a purchase flow ends as USER_CANCELED and nothing is bought. Only tests set
 *   the field "paid", which makes a flow complete as a purchased, unacknowledged product.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The older name of the product types, with the same values. */
    public static final class SkuType {
        public static final String INAPP = ProductType.INAPP;
        public static final String SUBS = ProductType.SUBS;

        private SkuType() {
        }
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    /** Set by tests alone: a purchase flow then completes as paid. */
    static volatile boolean paid;
    /** The purchases owned on this "device", by purchase token, for every client. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(ok());
    }

    /** Answers OK at once; how the flow ended reaches the listener later, on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Runnable report;
        if (paid) {
            ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
            Purchase purchase = new Purchase(product, packageName, new Purchase.AccountIdentifiers(
                    params.obfuscatedAccountId, params.obfuscatedProfileId));
            synchronized (owned) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            report = () -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
        } else {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED,
                    "The stand-in answers unpaid");
            report = () -> listener.onPurchasesUpdated(canceled, null);
        }
        new Handler(Looper.getMainLooper()).post(report);
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase;
        synchronized (owned) {
            purchase = owned.get(params.purchaseToken);
        }
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(ownedResult(purchase != null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean known;
        synchronized (owned) {
            known = owned.remove(params.purchaseToken) != null;
        }
        responseListener.onConsumeResponse(ownedResult(known), params.purchaseToken);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        ProductDetails[] catalogue = readCatalogue();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails product : catalogue) {
                if (product.getProductId().equals(wanted.productId)
                        && product.getProductType().equals(wanted.productType)) {
                    found.add(product);
                }
            }
        }
        responseListener.onProductDetailsResponse(ok(), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.productType.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(ok(), found);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult ownedResult(boolean known) {
        return known ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                "No owned purchase has this token");
    }

    private static ProductDetails[] readCatalogue() {
        String file = System.getProperty("billing.catalogue");
        try (Reader in = file != null
                ? Files.newBufferedReader(Paths.get(file))
                : new InputStreamReader(BillingClient.class.getResourceAsStream("/catalogue.json"),
                        StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, ProductDetails[].class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
