/*
 * Holds one string that Gson reads from the JSON key customer_phone.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class CustomerBean(
    @SerializedName("customer_phone")
    val customerPhone: String
)
