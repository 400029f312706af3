/*
 * Holds the outcome of a buy as a Gson-mapped record, with status codes and two factory methods
 * that build failed results.
 */
package com.weltetro.billing.model

import com.google.gson.annotations.SerializedName

data class BillingBuyResultDetail(
    @SerializedName("status") val status: Int,
    @SerializedName("productId") val productId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("subTimeStart") val subTimeStart: Long,
    @SerializedName("subTimeEnd") val subTimeEnd: Long,
    @SerializedName("data") val data: String
){
    companion object{
        const val BUY_OK = 100
        const val BUY_FAILED = 200
        /**
         * Returns status BUY_FAILED with empty strings and zero subscription times, the same field
         * values that BuyFailed returns.
         */
        fun UserCancel(): BillingBuyResultDetail {
            return BillingBuyResultDetail(BUY_FAILED,"","",0,0,"")
        }
        fun BuyFailed(): BillingBuyResultDetail {
            return BillingBuyResultDetail(BUY_FAILED,"","",0,0,"")
        }
    }
}
