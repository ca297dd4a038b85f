/*
 * Gson fills arriveTime from the JSON key transfer_time_string, not from a matching name.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class WithdrawInitBean(
    @SerializedName("charge")
    val charge: String,
    @SerializedName("transfer_time_string")
    val arriveTime: String
)
