package com.weltetro.billing.network

import com.weltetro.billing.model.BillingPurchaseDetail

/**
 * 网络请求接口
 */
interface ServerFunctions {
    /**
     * 用于调用 check-order接口
     * @return ApiResponse 服务器返回的数据
     */
    suspend fun checkOrder(billingPurchaseDetail: BillingPurchaseDetail): ApiResponse
}
