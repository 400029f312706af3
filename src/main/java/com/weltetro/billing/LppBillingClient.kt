/*
 * Wraps the Play Billing client so a host can load product details, start purchases and finish
 * them, reporting every result to the listener as a JSON string built with Gson. Each public call
 * launches a coroutine in GlobalScope, and each callback-based billing call is turned into a
 * suspend function that gives up after 2000 ms and yields null. The shared billingClient is
 * created in start, so start must run before buy or acknowledgeOrConsumePurchase. Purchases
 * reported by Play, or found already owned at start, go through handlePurchases, a server check
 * and then a purchase-state callback. The host later passes the purchase JSON back to
 * acknowledgeOrConsumePurchase to close the purchase.
 */
package com.weltetro.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import com.weltetro.billing.api.LppBillingClientListener
import com.weltetro.billing.data.ConstProps
import com.weltetro.billing.model.BillingBuyResultDetail
import com.weltetro.billing.model.BillingProductDetail
import com.weltetro.billing.model.BillingPurchaseDetail
import com.weltetro.billing.network.ServerFunctionsImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Registers itself as the PurchasesUpdatedListener of the billing client it builds, so purchase
 * results from buy arrive in onPurchasesUpdated and not as return values.
 */
class LppBillingClient(
    private val lppBillingClientListener: LppBillingClientListener,
    private val appId: String,
    private val accountId: String
) : PurchasesUpdatedListener {

    companion object {
        const val TAG = "LppBilling"
    }

    /**
     * Assigned only inside the coroutine launched by start; reading it before that assignment
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var billingClient: BillingClient
    /**
     * Product ids passed to start, kept so the product query inside start's coroutine uses the
     * latest set.
     */
    private val ids = ArrayList<String>()
    /**
     * Used only by handlePurchase, whose checkOrder result decides whether a purchase is reported
     * as BUY_OK.
     */
    private val serverFunctionsImpl = ServerFunctionsImpl()

    init {
        // Runs on construction, so the app id is stored in ConstProps before any start or buy
        // call.
        ConstProps.setAppId(appId)
    }


    /**
     * 初始化
     */
    fun start(context: Context, productIds: Array<String>) {
        // Clearing first means a second start replaces the id list rather than appending
        // duplicates.
        ids.clear()
        ids.addAll(productIds)
        // Taking the package name from the application context gives the same value whatever
        // Context the caller passes.
        val packageName = context.applicationContext.packageName
        ConstProps.setPackageName(packageName)
        // start returns at once; connection, queries and listener callbacks happen later on a
        // background dispatcher.
        GlobalScope.launch {
            // Each start builds a new client, replacing any earlier one held in billingClient.
            billingClient = BillingClient.newBuilder(context)
                .setListener(this@LppBillingClient).enablePendingPurchases().build()
            // startConnectionCoroutine yields null on timeout, which is treated like a failed
            // setup, so products and owned purchases are not queried.
            val configOK = startConnectionCoroutine(2000L) ?: false
            if(!configOK) {
                Log.e(TAG, "startConnectionCoroutine timeout")
                return@launch
            }
            val skuDetails = queryProductDetails(ids)
            // The product details are converted by BillingProductDetail and serialized, so the
            // listener receives a JSON string, possibly of an empty list if nothing was found.
            val ret = Gson().toJson(BillingProductDetail.fromProductDetailsList(skuDetails))
            lppBillingClientListener.onProductsAvailable(ret)
            // Owned purchases are fetched after products, so purchases not yet acknowledged from
            // earlier sessions still pass through the server check and reach the listener.
            val purchases = queryCurrentOwnPurchases()
            handlePurchases(purchases)
        }
    }


    fun buy(activity: Activity, productId: String, profileId: String) {
        GlobalScope.launch {
            // Reconnects the existing client in place when it has dropped, with the same 2000 ms
            // limit as start.
            if (!billingClient.isReady) {
                Log.e(TAG, "billing client not ready, try to reconnect")
                val configOK = startConnectionCoroutine(2000L) ?: false
                if(!configOK) {
                    Log.e(TAG, "reconnect timeout")
                    // A failed reconnect is reported as BuyFailed through the same callback used
                    // for purchase results, so the caller always gets one answer.
                    val purchaseDetail =
                        Gson().toJson(
                            BillingBuyResultDetail.BuyFailed()
                        )
                    lppBillingClientListener.purchaseStateCallback(purchaseDetail)
                    return@launch
                }
            }

            // An empty result covers an unknown id, a client not ready, a timeout or a non-OK
            // response, and all of them end as BuyFailed.
            var skuDetails = queryProductDetails(listOf(productId))
            if(skuDetails.isEmpty()) {
                Log.wtf(TAG, "${productId} not exist")
                val purchaseDetail = Gson().toJson(
                    BillingBuyResultDetail.BuyFailed()
                )
                lppBillingClientListener.purchaseStateCallback(purchaseDetail)
                return@launch
            }

            // The query asked for one id, so only the first detail is used for the flow.
            val details = skuDetails[0]
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(details)
                    .build()
            )

            // The profile id and the constructor's account id are attached here, and
            // handlePurchase later reads the account id back from the purchase.
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    productDetailsParamsList
                )
                .setObfuscatedProfileId(profileId)
                .setObfuscatedAccountId(accountId)

            // The billing flow is launched on the main thread because it shows purchase UI over
            // the given activity.
            withContext(Dispatchers.Main) {
                billingClient
                    .launchBillingFlow(
                        activity,
                        billingFlowParamsBuilder.build()
                    ).apply {
                        // Only the immediate launch result is logged; the purchase outcome arrives
                        // later through onPurchasesUpdated.
                        Log.d(
                            TAG,
                            "launchBillingFlow: " +
                                    "BillingResponse ${this.responseCode} ${this.debugMessage}"
                        )
                    }
            }
        }
    }

    /**
     * 由BillingPurchaseDetail序列化的字符串
     */
    fun acknowledgeOrConsumePurchase(bpdstr: String) {
        GlobalScope.launch {
            // The string is expected to be a serialized BillingPurchaseDetail; only its productId
            // and purchaseToken are used.
            val bpd = Gson().fromJson(bpdstr, BillingPurchaseDetail::class.java)
            // Consumable products are consumed so they can be bought again, while the others are
            // only acknowledged; the Boolean? result of either call is not passed to the listener.
            if (BillingProductDetail.isProductConsumable(bpd.productId)) {
                consumePurchaseCoroutine(2000L, bpd.productId, bpd.purchaseToken)
            } else {
                acknowledgePurchaseCoroutine(2000L, bpd.productId, bpd.purchaseToken)
            }
        }
    }

    //以下为内部函数
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.d(
            TAG,
            "onPurchasesUpdated ${billingResult.responseCode} ${billingResult.debugMessage} ${purchases?.size}"
        )
        // A successful update with purchases goes through the same path as owned purchases found
        // at start.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user backing out of the flow is reported as UserCancel.
            lppBillingClientListener.purchaseStateCallback(Gson().toJson(
                BillingBuyResultDetail.UserCancel()
            ))
        } else {
            lppBillingClientListener.purchaseStateCallback(Gson().toJson(
                BillingBuyResultDetail.UserCancel()
            ))
        }
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED purchases are handled; pending or other states produce no callback at
        // all.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Already acknowledged purchases are skipped, so re-querying owned purchases at each
            // start does not report old ones again.
            if (purchase.isAcknowledged) {
                return
            }
            // Suspends on the server order check; its Boolean decides between a BUY_OK result and
            // UserCancel.
            val ret = serverFunctionsImpl.checkOrder(purchase)
            if(ret) {
                // The result carries the first product id, the account id or "" when absent, two
                // zero values, and a nested JSON of the purchase detail for the host to keep.
                lppBillingClientListener.purchaseStateCallback(Gson().toJson(
                    BillingBuyResultDetail(
                        BillingBuyResultDetail.BUY_OK,
                        purchase.products[0],
                        purchase.accountIdentifiers?.obfuscatedAccountId ?: "",
                        0L,
                        0L,
                        Gson().toJson(BillingPurchaseDetail.toBillingProductDetail(purchase))
                    )
                ))
            } else {
                // A failed server check reaches the host with the same UserCancel result as a
                // cancelled flow.
                lppBillingClientListener.purchaseStateCallback(Gson().toJson(
                    BillingBuyResultDetail.UserCancel()
                ))
            }
        }
    }

    /**
     * Returns before any purchase is handled; null or empty input launches a coroutine that does
     * nothing.
     */
    private fun handlePurchases(purchases: List<Purchase>?) {
        Log.d(TAG, "handlePurchases ${purchases?.size}")
        // Purchases are checked one after another inside one coroutine, so each server check
        // finishes before the next purchase starts.
        GlobalScope.launch {
            purchases?.forEach { purchase ->
                handlePurchase(purchase)
            }
        }
    }

    /**
     * 以Android Btilling支持的类型来分类
     */
    private suspend fun queryProductDetails(ids: List<String>): List<ProductDetails> {
        val skuDetails = ArrayList<ProductDetails>()
        // The ready check happens before any query; a client not ready gives an empty list, never
        // an exception.
        if (!billingClient.isReady) {
            Log.e(TAG, "billingClient Not Ready in querySkuDetails")
            return emptyList()
        }

        // Ids whose type matches neither INAPP nor SUBS are in neither list, so they are never
        // queried and never returned.
        val iapSkuList = ids.filter { BillingProductDetail.getProductType(it) == BillingClient.SkuType.INAPP }
        val subSkuList = ids.filter { BillingProductDetail.getProductType(it) == BillingClient.SkuType.SUBS }

        // Example: ids "a" (INAPP) and "b" (SUBS) lead to two queries, and the result lists a's
        // details first and then b's.
        if (iapSkuList.isNotEmpty()) {
            val iapDetails = queryProductDetailsCoroutine(
                2000L,
                BillingClient.SkuType.INAPP,
                iapSkuList
            )

            // A null result means that type's query timed out, and that type adds nothing.
            iapDetails?.apply {
                skuDetails.addAll(this)
            }
        }

        if (subSkuList.isNotEmpty()) {
            val subDetails = queryProductDetailsCoroutine(
                2000L,
                BillingClient.SkuType.SUBS,
                subSkuList
            )

            subDetails?.apply {
                skuDetails.addAll(this)
            }
        }

        Log.d(TAG, "queryProductDetails return count=${skuDetails.size}")
        return skuDetails
    }

    /**
     * Queries subscriptions and then in-app purchases one after another, so this can take up to
     * about 4000 ms when both time out.
     */
    private suspend fun queryCurrentOwnPurchases(
    ): List<Purchase> {
        val purchases = ArrayList<Purchase>()
        if (!billingClient.isReady) {
            Log.d(TAG, "queryCurrentOwnPurchases: BillingClient is not ready")
            return purchases
        }
        // Nothing is added until both queries have returned, so a throwable from either one leaves
        // the returned list empty.
        try {
            val subsPurchases = queryPurchasesCoroutine(2000L, BillingClient.SkuType.SUBS)
            val inAppPurchases = queryPurchasesCoroutine(2000L, BillingClient.SkuType.INAPP)

            Log.d(
                TAG,
                " queryCurrentOwnPurchases: SUBS=${subsPurchases?.size}" +
                        " INAPP=${inAppPurchases?.size}"
            )

            // A null result from a timed-out query adds nothing for that type.
            subsPurchases?.apply {
                purchases.addAll(this)
            }

            inAppPurchases?.apply {
                purchases.addAll(this)
            }
        } catch (exp: Throwable) {
            Log.e(TAG, " queryCurrentOwnPurchases Exp:", exp)
        }
        return purchases
    }

    /**
     * Yields false when the client is not ready, true once the acknowledge callback arrives
     * whatever its response code, and null after the timeout.
     */
    private suspend fun acknowledgePurchaseCoroutine(
        timeoutMs: Long,
        productId: String,
        purchaseToken: String
    ): Boolean? {
        return withTimeoutOrNull(timeoutMs) {
            // The callback resumes the suspended coroutine exactly once, turning the async
            // acknowledge into a suspend call.
            suspendCancellableCoroutine { cont ->
                if (!billingClient.isReady) {
                    cont.resume(false)
                } else {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                    { billingResult ->
                        Log.d(
                            TAG,
                            "acknowledgePurchaseCoroutine($productId): ${billingResult.responseCode},${billingResult.debugMessage}"
                        )
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Same result rules as acknowledgePurchaseCoroutine: false when not ready, true once the
     * consume callback arrives whatever its code, and null on timeout.
     */
    private suspend fun consumePurchaseCoroutine(
        timeoutMs: Long,
        productId: String,
        purchaseToken: String
    ): Boolean? {
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                if (!billingClient.isReady) {
                    cont.resume(false)
                } else {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                    billingClient.consumeAsync(consumeParams) { billingResult, outPurchaseToken ->
                        Log.d(
                            TAG,
                            "consumePurchaseCoroutine($productId): ${billingResult.responseCode},${billingResult.debugMessage}"
                        )
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Yields the product details for one product type, an empty list on any failure, and null only
     * when the timeout passes first.
     */
    private suspend fun queryProductDetailsCoroutine(
        timeoutMs: Long,
        type: String,
        ids: List<String>
    ): List<ProductDetails>? {
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<List<ProductDetails>> { cont ->
                if (!billingClient.isReady) {
                    // A client not ready resumes at once with an empty list, so the caller does
                    // not wait for the timeout.
                    cont.resume(emptyList())
                } else {

                    // An empty id list is answered locally without calling Play.
                    if (ids.isEmpty()) {
                        Log.d(
                            TAG,
                            "queryProductDetailsCoroutine $type $ids empty, Exiting..."
                        )
                        cont.resume(emptyList())
                        return@suspendCancellableCoroutine
                    }

                    // 构造为Product列表
                    val productList = ArrayList<QueryProductDetailsParams.Product>()
                    // Every id is sent with the same type, which is why queryProductDetails splits
                    // ids by type first.
                    ids.forEach {
                        productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(type)
                                .setProductId(it).build()
                        )
                    }

                    val params = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)

                    billingClient.queryProductDetailsAsync(params.build()) {
                        billingResult: BillingResult,
                        productDetailsList: MutableList<ProductDetails> ->
                        val productDetailsLocalList = ArrayList<ProductDetails>()
                        // Only OK with a non-empty list fills the result; every other code, listed
                        // here or not, only logs and resumes with the empty local list.
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                Log.d(
                                    TAG,
                                    "queryProductDetailsAsync($ids): ${billingResult.responseCode} ${billingResult.debugMessage}, Found ${
                                        productDetailsList.size
                                    }"
                                )
                                if (productDetailsList.isEmpty()) {
                                    Log.e(
                                        TAG,
                                        "onProductDetailsResponseListener: $ids Found null ProductDetails. " +
                                                "Check to see if the SKUs you requested are correctly published " +
                                                "in the Google Play Console."
                                    )
                                } else {
                                    productDetailsList.forEach { skuDetail ->
                                        Log.d(
                                            TAG,
                                            "onProductDetailsResponseListener: productId=${skuDetail.productId} details=${skuDetail}"
                                        )
                                    }
                                    productDetailsLocalList.addAll(productDetailsList)
                                }
                            }
                            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                            BillingClient.BillingResponseCode.ERROR -> {
                                Log.e(
                                    TAG,
                                    "onSkuDetailsResponse: ${billingResult.responseCode} ${billingResult.debugMessage}"
                                )
                            }
                            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                            BillingClient.BillingResponseCode.USER_CANCELED,
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                                Log.wtf(
                                    TAG,
                                    " onSkuDetailsResponse: ${billingResult.responseCode} ${billingResult.debugMessage}"
                                )
                            }
                        }
                        // Resuming once per callback, after the when, gives exactly one answer
                        // whatever branch ran.
                        cont.resume(productDetailsLocalList)
                    }
                }
            }
        }
    }

    /**
     * Connects the shared client and yields true on OK, false on a setup failure, and null if
     * neither arrives within the timeout.
     */
    private suspend fun startConnectionCoroutine(
        timeoutMs: Long
    ): Boolean? {
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Boolean> { cont ->
                var hasCont = false
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        Log.d(
                            TAG,
                            "onBillingSetupFinished Response: ${billingResult.responseCode} ${billingResult.debugMessage}"
                        )
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                // The billing client is ready. You can query purchases here.
                                Log.d(
                                    TAG,
                                    "onBillingSetupFinished Response: OK"
                                )
                                // A successful setup resumes with true, and later events only log.
                                if (!hasCont) {
                                    cont.resume(true)
                                    hasCont = true
                                }
                            }
                            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                            BillingClient.BillingResponseCode.ERROR -> {
                                Log.e(
                                    TAG,
                                    "onBillingSetupFinished Response: ${billingResult.responseCode} ${billingResult.debugMessage}"
                                )
                                // Setup errors resume with false, which start treats as a failed
                                // connection and buy reports as BuyFailed.
                                if (!hasCont) {
                                    cont.resume(false)
                                    hasCont = true
                                }
                            }
                            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                            BillingClient.BillingResponseCode.USER_CANCELED,
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                                Log.wtf(
                                    TAG,
                                    "onBillingSetupFinished Response: ${billingResult.responseCode} ${billingResult.debugMessage}"
                                )
                                // Response codes that are not expected from setup are logged with
                                // Log.wtf and also count as a failed connection.
                                if (!hasCont) {
                                    cont.resume(false)
                                    hasCont = true
                                }
                            }
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        // Try to restart the connection on the next request to
                        // Google Play by calling the startConnection() method.
                        Log.d(TAG, "onBillingServiceDisconnected")
                        if (!hasCont) {
                            cont.resume(true)
                            hasCont = true
                        }
                    }
                })
            }
        }
    }


    /**
     * Fetches the purchases Play holds for one product type; the list passed to the callback is
     * returned whatever the response code.
     */
    private suspend fun queryPurchasesCoroutine(
        timeoutMs: Long,
        productType: String
    ): List<Purchase>? {
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<List<Purchase>?> { cont ->
                if (!billingClient.isReady) {
                    // A client not ready gives an empty list at once instead of waiting for the
                    // timeout.
                    cont.resume(emptyList())
                } else {
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                    billingClient.queryPurchasesAsync(params.build()) { billingResult, responsePurchases ->
                        Log.d(
                            TAG,
                            "queryPurchasesAsync $productType Response: " +
                                    "${billingResult.responseCode} ${billingResult.debugMessage}"
                        )
                        // These branches only log; the response code never changes what is
                        // returned.
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                Log.d(
                                    TAG,
                                    "queryPurchasesAsync $productType Response: " +
                                            "purchase size=${responsePurchases.size}"
                                )
                            }
                            BillingClient.BillingResponseCode.USER_CANCELED -> {
                                Log.d(
                                    TAG,
                                    "queryPurchasesAsync $productType Response: " +
                                            "User canceled the purchase"
                                )
                            }
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                Log.d(
                                    TAG,
                                    "queryPurchasesAsync $productType Response: " +
                                            "The user already owns this item"
                                )
                            }
                            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                                Log.d(
                                    TAG, "queryPurchasesAsync $productType Response: " +
                                            "Developer error means that Google Play " +
                                            "does not recognize the configuration. If " +
                                            "you are just getting started, make sure " +
                                            "you have configured the application " +
                                            "correctly in the Google Play Console. " +
                                            "The SKU product ID must match and the APK " +
                                            "you are using must be signed with release keys."
                                )
                            }
                        }
                        // Resumes with Play's list even for non-OK codes, so callers decide only
                        // on its contents, or on null after a timeout.
                        cont.resume(responsePurchases)
                    }
                }
            }
        }
    }
}
