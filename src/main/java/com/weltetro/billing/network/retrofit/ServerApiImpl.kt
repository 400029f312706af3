/*
 * Implements ServerFunctions through Retrofit. init builds one OkHttp client with ten-second
 * timeouts, ApiInterceptor and a body-level logger, attaches a Gson converter and
 * ConstProps.serverUrl as the base URL, then creates the ServerApi proxy that checkOrder delegates
 * to.
 */
package com.weltetro.billing.network.retrofit

import android.util.Log
import com.google.gson.GsonBuilder
import com.weltetro.billing.data.ConstProps
import com.weltetro.billing.model.BillingPurchaseDetail
import com.weltetro.billing.network.ApiResponse
import com.weltetro.billing.network.ServerFunctions
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * [ServerFunctions]的实现类
 * 代码为在[ServerApi] 中定义的Api实现
 */
class ServerApiImpl: ServerFunctions {
    /**
     * 用于构建 Api服务
     *
     * [ServerApi] 用于定义Api调用接口
     */
    private val serverApi: ServerApi
    /**
     * 网络请求
     */
    init {
        val gsonObject = GsonBuilder()
            .create()
        // Interceptors run in the order they are added. Because ApiInterceptor comes first, the
        // logger prints the already-signed URL.
        val okHttpClient=OkHttpClient.Builder()
            .connectTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(ApiInterceptor())
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BODY logs headers and full bodies of both the request and the response.
                this.level = HttpLoggingInterceptor.Level.BODY
            })
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(ConstProps.serverUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gsonObject))
            .build()
        // The proxy is created once per instance and reused for every call.
        serverApi = retrofit.create(ServerApi::class.java)

        Log.d(TAG, "ServerApiImpl: " + ConstProps.serverUrl)
    }

    companion object {
        const val TAG = "ServerApiImpl"

        /**
         * This value is applied separately to connect, read and write.
         */
        private const val NETWORK_TIMEOUT_SECONDS = 10L

        const val defaultWorkerTimeout = 5000L
    }

    /**
     * 用于调用 check-order接口
     * @return ApiResponse 服务器返回的数据
     */
    override suspend fun checkOrder(billingPurchaseDetail: BillingPurchaseDetail): ApiResponse {
        // Network failures and non-2xx responses surface as exceptions.
        // ServerFunctionsImpl.checkOrder catches these and returns false.
        return serverApi.checkOrder(billingPurchaseDetail)
    }

}
