package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys; SerializedName keeps the wire names fixed.
 */
data class OrderConfigBean(
        //map_switch	int	运单模式
        @SerializedName("map_switch")
        val orderMode: Int,

        //delivery_mode	int	送达方式
        @SerializedName("delivery_mode")
        val deliveryMode: Int
)
