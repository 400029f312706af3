package com.weltetro.billing.api

/**
 * 由调用方实现，接收[com.weltetro.billing.LppBillingClient]的结果，均为JSON字符串
 */
interface LppBillingClientListener {
    /**
     * start之后的商品信息：BillingProductDetail列表的JSON
     */
    fun onProductsAvailable(productsJson: String)

    /**
     * 每次购买结果：BillingBuyResultDetail的JSON
     */
    fun purchaseStateCallback(purchaseJson: String)
}
