package com.weltetro.billing.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * 网络请求统一返回类型。
 * @param success 请求接口是否成功
 * @param code 接口返回状态码
 * @param message 接口返回消息
 * @param data 服务器返回的数据部分
 */
data class ApiResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: JsonObject?,
)
