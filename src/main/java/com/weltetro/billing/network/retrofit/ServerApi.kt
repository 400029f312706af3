package com.weltetro.billing.network.retrofit

import com.weltetro.billing.model.BillingPurchaseDetail
import com.weltetro.billing.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * 用于构建 Retrofit 网络请求接口
 */
interface ServerApi {
    /**
     * 用于调用 check-order接口
     * @return ApiResponse 服务器返回的数据
     */
    @Headers("Content-Type: application/json", )
    @POST("check-order")
    suspend fun checkOrder(@Body billingPurchaseDetail: BillingPurchaseDetail): ApiResponse
}
