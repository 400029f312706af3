package com.weltetro.billing.network

import android.util.Log
import com.android.billingclient.api.Purchase
import com.weltetro.billing.model.BillingPurchaseDetail
import com.weltetro.billing.network.retrofit.ServerApiImpl

/**
 * 通过[com.weltetro.billing.network.ServerFunctions]进行订单校验
 */
class ServerFunctionsImpl constructor(
    private val serverFunctions: ServerFunctions = ServerApiImpl()
) {
    companion object {
        const val TAG = "ServerFunctions"
    }

    /**
     * [Purchase] to call the `check-order` endpoint on server.
     * 将[Purchase]转换为[BillingPurchaseDetail]调用服务器上的`check-order`接口
     * @return true if [ApiResponse.success] is true and [ApiResponse.code] is 200, false otherwise or on error.
     * 如果[ApiResponse.success]为true且[ApiResponse.code]为200则返回true，否则或出错时返回false
     */
    suspend fun checkOrder(purchase: Purchase): Boolean {
        val purchaseDetail = BillingPurchaseDetail.toBillingProductDetail(purchase)
        return try {
            val apiResponse: ApiResponse = serverFunctions.checkOrder(purchaseDetail)
            Log.d(TAG, "checkOrder:${purchaseDetail.productId}:$apiResponse")
            // HTTP 200 from your server should be translated as a successful call
            apiResponse.success && (apiResponse.code == 200)
        } catch (e: Throwable) {
            Log.e(TAG, "checkOrder:${purchaseDetail.productId}", e)
            false
        }
    }

}
