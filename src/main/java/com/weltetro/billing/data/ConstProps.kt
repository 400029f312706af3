/*
 * Holds shared settings in one process-wide object whose setters only assign, so a later call
 * replaces the value for every reader from then on.
 */
package com.weltetro.billing.data

/**
 * 公共参数：ApiInterceptor为每个服务器请求追加appId和packageName，ServerApiImpl使用serverUrl
 */
object ConstProps {
    @JvmField
    var appId: String = ""

    @JvmField
    var packageName: String = ""

    /**
     * check-order服务器地址；须在构造LppBillingClient之前设置，它会创建ServerApiImpl
     */
    @JvmField
    var serverUrl: String = "https://billing-api.example/"

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setPackageName(packageName: String) {
        this.packageName = packageName
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }
}
