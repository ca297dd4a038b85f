/*
 * Holds wallet figures parsed by Gson, with each JSON number read as a Double and t_amount bound
 * to tAmount.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class WalletBean(
        @SerializedName("amount")
        val amount: Double,
        @SerializedName("balance")
        val balance: Double,
        @SerializedName("deposit")
        val deposit: Double,
        @SerializedName("t_amount")
        val tAmount: Double
)
