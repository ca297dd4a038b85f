/*
 * Gson model mapping the input_amount JSON array to a list of strings.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class InputMoneyBean(
    @SerializedName("input_amount")
    val inputAmount: List<String>
)
