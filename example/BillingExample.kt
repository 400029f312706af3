/*
 * Example: the host app's part, run under Robolectric as the app's Android host. It is not part
 * of the test run; the README gives its command, which takes the input as -D properties:
 * products (ids to start with, comma-separated), buy (the id to buy), appId, account, profile.
 */
package example

import android.app.Activity
import android.os.Looper
import checkorder.CheckOrderServer
import com.google.gson.Gson
import com.weltetro.billing.LppBillingClient
import com.weltetro.billing.api.LppBillingClientListener
import com.weltetro.billing.data.ConstProps
import com.weltetro.billing.model.BillingBuyResultDetail
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingExample {
    /**
     * Reads a -D property; a missing one stops the run with an IllegalStateException naming the
     * flag to give.
     */
    private fun input(name: String) = System.getProperty(name) ?: error("give -D$name=...")

    /**
     * Polls up to 1000 times, 10 ms apart, idling the main looper each round so callbacks posted
     * there run; about 10 s before it gives up.
     */
    private fun next(queue: LinkedBlockingQueue<String>): String {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll()?.let { return it }
            Thread.sleep(10)
        }
        error("no answer within 10 s")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Port 0 takes a free loopback port, and url() reports the one chosen.
        val server = CheckOrderServer(0)
        ConstProps.setServerUrl(server.url())

        val products = LinkedBlockingQueue<String>()
        val results = LinkedBlockingQueue<String>()
        val listener = object : LppBillingClientListener {
            override fun onProductsAvailable(productsJson: String) {
                println("onProductsAvailable: $productsJson")
                products.add(productsJson)
            }

            override fun purchaseStateCallback(purchaseJson: String) {
                println("purchaseStateCallback: $purchaseJson")
                results.add(purchaseJson)
            }
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = LppBillingClient(listener, input("appId"), input("account"))
        // The ids are split on commas with no trimming, so they must be given without spaces.
        client.start(activity, input("products").split(",").toTypedArray())
        // Waits only for the first products callback; the listener prints it and nothing checks
        // it.
        next(products)
        client.buy(activity, input("buy"), input("profile"))
        // The buy result arrives as JSON and is parsed only for its status; just BUY_OK leads to
        // acknowledging or consuming its data.
        val result = Gson().fromJson(next(results), BillingBuyResultDetail::class.java)
        if (result.status == BillingBuyResultDetail.BUY_OK) {
            client.acknowledgeOrConsumePurchase(result.data)
            // Nothing here waits for the acknowledge or consume to finish, so a fixed one-second
            // pause gives it time before the server stops.
            Thread.sleep(1000)
        }
        server.stop()
    }
}
