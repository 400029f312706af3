package com.weltetro.billing

import android.app.Activity
import android.os.Looper
import checkorder.CheckOrderServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.weltetro.billing.api.LppBillingClientListener
import com.weltetro.billing.data.ConstProps
import com.weltetro.billing.model.BillingBuyResultDetail
import com.weltetro.billing.model.BillingProductDetail
import com.weltetro.billing.model.BillingPurchaseDetail
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LppBillingClientTest {
    /**
     * Collects callbacks into queues that the test thread polls; purchase JSON is parsed as it
     * arrives, so tests read fields directly.
     */
    private class Recorder : LppBillingClientListener {
        val products = LinkedBlockingQueue<String>()
        val results = LinkedBlockingQueue<BillingBuyResultDetail>()

        override fun onProductsAvailable(productsJson: String) {
            products.add(productsJson)
        }

        override fun purchaseStateCallback(purchaseJson: String) {
            results.add(Gson().fromJson(purchaseJson, BillingBuyResultDetail::class.java))
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = CheckOrderServer(0)

    // The Play stand-in's switch to paid and its owned purchases, which only tests touch.
    private fun stubField(name: String) =
        BillingClient::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private val owned = stubField("owned").get(null) as MutableMap<String, Purchase>

    private fun setPaid(paid: Boolean) = stubField("paid").setBoolean(null, paid)

    @Before
    fun setUp() {
        synchronized(owned) { owned.clear() }
        ConstProps.setServerUrl(server.url())
    }

    @After
    fun tearDown() {
        setPaid(false)
        server.stop()
    }

    /** Waits for a value from a callback, running what the coroutines post to the main thread. */
    private fun <T : Any> await(poll: () -> T?): T {
        // 1000 rounds at 10 ms give the 10 s that the failure message names; idling adds to each
        // round, so the real wait is somewhat longer.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            poll()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no callback within 10 s")
    }

    /**
     * Returns only after start has reported products, so a following buy begins after start has
     * finished; the products JSON is dropped.
     */
    private fun started(listener: Recorder, vararg ids: String): LppBillingClient {
        val client = LppBillingClient(listener, "test-app", ACCOUNT)
        client.start(activity, arrayOf(*ids))
        await { listener.products.poll() }
        return client
    }

    private fun buy(client: LppBillingClient, listener: Recorder, productId: String): BillingBuyResultDetail {
        client.buy(activity, productId, PROFILE)
        return await { listener.results.poll() }
    }

    @Test
    fun startReportsKnownProductsOneTimeFirst() {
        val listener = Recorder()
        LppBillingClient(listener, "test-app", ACCOUNT)
            .start(activity, arrayOf("s_vip_month", "no_such_product", "c_coins_100"))
        // no_such_product is dropped, and the one-time c_coins_100 comes before s_vip_month though
        // passed last; 990000 micros is 0.99 and 4990000 is 4.99.
        val products = Gson().fromJson(await { listener.products.poll() }, Array<BillingProductDetail>::class.java)
        assertEquals(
            listOf(Triple("c_coins_100", "inapp", 990000L), Triple("s_vip_month", "subs", 4990000L)),
            products.map { Triple(it.productId, it.type, it.priceAmountMicros) }
        )
    }

    @Test
    fun buyOnUnpaidStandInFails() {
        val listener = Recorder()
        assertEquals(BillingBuyResultDetail.BUY_FAILED, buy(started(listener, "c_coins_100"), listener, "c_coins_100").status)
    }

    @Test
    fun buyOfUnknownProductFailsWithoutFlow() {
        setPaid(true)
        val listener = Recorder()
        assertEquals(BillingBuyResultDetail.BUY_FAILED, buy(started(listener), listener, "no_such_product").status)
        // No catalogue product matched, so the client must give up before logging any
        // launchBillingFlow call.
        assertTrue(ShadowLog.getLogsForTag(LppBillingClient.TAG).none { it.msg.startsWith("launchBillingFlow") })
    }

    @Test
    fun paidPurchasePassesSignedServerCheck() {
        setPaid(true)
        val listener = Recorder()
        val result = buy(started(listener, "c_coins_100"), listener, "c_coins_100")
        assertEquals(listOf(BillingBuyResultDetail.BUY_OK, "c_coins_100", ACCOUNT), listOf(result.status, result.productId, result.userId))
        // data holds the JSON of the purchase detail; isAck 0 marks it unacknowledged, and the
        // profile id comes back as payload.
        val detail = Gson().fromJson(result.data, BillingPurchaseDetail::class.java)
        assertEquals(
            listOf("c_coins_100", ACCOUNT, PROFILE, activity.packageName, Purchase.PurchaseState.PURCHASED, 0),
            listOf(detail.productId, detail.accountId, detail.payload, detail.packageName, detail.purchaseState, detail.isAck)
        )
    }

    @Test
    fun refusedOrUnreachableServerCheckFails() {
        setPaid(true)
        val refused = Recorder()
        val client = started(refused, "remove_ads")
        // After this, the request's pkg no longer matches the order's packageName, so the server
        // refuses with 403 and the buy fails.
        ConstProps.setPackageName("com.example.other")
        assertEquals(BillingBuyResultDetail.BUY_FAILED, buy(client, refused, "remove_ads").status)

        // Clears owned so the remove_ads bought above is not re-reported by the next start as an
        // extra result.
        synchronized(owned) { owned.clear() }
        // Binds a free port and closes it at once, so the URL names a port where nothing listens
        // and the request cannot connect.
        ConstProps.setServerUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val unreachable = Recorder()
        assertEquals(BillingBuyResultDetail.BUY_FAILED, buy(started(unreachable, "remove_ads"), unreachable, "remove_ads").status)
    }

    @Test
    fun consumesOrAcknowledgesAndStartReReportsOnlyUnacknowledged() {
        setPaid(true)
        val listener = Recorder()
        val client = started(listener, "c_coins_100", "s_vip_month", "remove_ads")
        // Buys all three in order; data[2], remove_ads, is left unhandled.
        val data = listOf("c_coins_100", "s_vip_month", "remove_ads").map { buy(client, listener, it).data }
        client.acknowledgeOrConsumePurchase(data[0])
        client.acknowledgeOrConsumePurchase(data[1])
        // Waits until consuming removed c_coins_100 and acknowledging flagged s_vip_month; the map
        // keeps insertion order, so the list compares in buy order.
        await {
            synchronized(owned) { owned.values.map { it.products[0] to it.isAcknowledged } }
                .takeIf { it == listOf("s_vip_month" to true, "remove_ads" to false) }
        }

        // Owned purchases are handled subscriptions first: the acknowledged one is passed over
        // before the unacknowledged one is reported.
        val later = Recorder()
        started(later)
        assertEquals("remove_ads", await { later.results.poll() }.productId)
        assertTrue(later.results.isEmpty())
    }

    companion object {
        /**
         * ACCOUNT returns as the result's userId and the detail's accountId, PROFILE as the
         * detail's payload.
         */
        const val ACCOUNT = "account-1"
        const val PROFILE = "profile-1"
    }
}
