/*
 * Turns Play Billing product details into a flat Gson-mapped record and sorts product ids by
 * prefix. fromProductDetailsList calls fromProductDetails for each item. That method reads the
 * one-time offer for INAPP products, and for every other type it reads the first pricing phase of
 * the first subscription offer. getProductType and isProductConsumable look only at the id's
 * leading characters.
 */
package com.weltetro.billing.model

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.gson.annotations.SerializedName

data class BillingProductDetail(
    @SerializedName("productId") val productId: String,
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("priceAmountMicros") val priceAmountMicros: Long,
    @SerializedName("priceCurrencyCode") val priceCurrencyCode: String,
    @SerializedName("formattedPrice") val formattedPrice: String,
){
    companion object{
        /**
         * 根据Product Id获取Product类型
         * */
        fun getProductType(pid: String): String {
            // An id such as "s_monthly" gives SUBS, and any other id, including an empty one,
            // gives INAPP.
            if (pid.startsWith("s_")){
                return BillingClient.ProductType.SUBS
            }else{
                return BillingClient.ProductType.INAPP
            }
        }

        /**
         * 根据商品Id判断是否是消耗性商品
         * @param pid 商品Id
         * @return 若true表示是消耗性商品，否则为false
         * */
        fun isProductConsumable(pid: String): Boolean {
            // Only the case-sensitive "c_" prefix marks a product as consumable, so "s_x" and
            // "C_x" both give false.
            if (pid.startsWith("c_")){
                return true
            }else{
                return false
            }
        }

        /**
         * 通过ProductDetails创建BillingProductDetail
         * */
        fun fromProductDetails(pd: ProductDetails): BillingProductDetail {
            if (pd.productType == BillingClient.ProductType.INAPP){
                // The !! throws a NullPointerException when an INAPP product has no one-time
                // offer.
                val offer = pd.oneTimePurchaseOfferDetails!!
                return BillingProductDetail(
                    pd.productId,
                    pd.productType,pd.title,pd.name,
                    pd.description,offer.priceAmountMicros,
                    offer.priceCurrencyCode,offer.formattedPrice
                )
            }else{
                // Later offers and phases are ignored, and !! or index 0 throws when the offer
                // list or the phase list is missing or empty.
                val offer = pd.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0]
                return BillingProductDetail(
                    pd.productId,pd.productType,
                    pd.title,pd.name,pd.description,
                    offer.priceAmountMicros,offer.priceCurrencyCode,
                    offer.formattedPrice
                )
            }
        }

        /**
         * 根据ProductDetails列表创建BillingProductDetail列表
         * */
        fun fromProductDetailsList(pdl: List<ProductDetails>): List<BillingProductDetail> {
            // The output keeps the input order, and an empty input gives an empty list. One item
            // that throws stops the whole call.
            val billingProductDetails = mutableListOf<BillingProductDetail>()
            for (pd in pdl){
                billingProductDetails.add(fromProductDetails(pd))
            }
            return billingProductDetails
        }
    }
}
