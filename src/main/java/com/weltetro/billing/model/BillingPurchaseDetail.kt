/*
 * Converts a Play Billing Purchase into a flat Gson-mapped record through one factory, keeping
 * only the first product id and storing the acknowledgement as an integer.
 */
package com.weltetro.billing.model

import com.android.billingclient.api.Purchase
import com.google.gson.annotations.SerializedName

data class BillingPurchaseDetail(
    @SerializedName("productId") val productId: String,
    @SerializedName("purchaseToken") val purchaseToken: String,
    @SerializedName("orderId") val orderId: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("accountId") val accountId: String,
    @SerializedName("payload") val payload: String,
    @SerializedName("purchaseState") val purchaseState: Int,
    @SerializedName("isAck") val isAck: Int,
){
    companion object{
        fun toBillingProductDetail(purchase: Purchase): BillingPurchaseDetail {
            return BillingPurchaseDetail(
                purchase.products[0],
                purchase.purchaseToken,
                purchase.orderId,
                purchase.packageName,
                purchase.quantity,
                purchase.accountIdentifiers?.obfuscatedAccountId?:"default_account",
                purchase.accountIdentifiers?.obfuscatedProfileId?:"default_payload",
                purchase.purchaseState,
                if (purchase.isAcknowledged) 1 else 0
            )
        }
    }
}
