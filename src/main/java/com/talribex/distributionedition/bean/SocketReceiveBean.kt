/*
 * Describes an incoming socket message whose fields Gson maps from the JSON keys in
 * @SerializedName. The envelope carries the message kind, display text and an untyped data
 * payload, and the nested classes are shapes that payload can be converted into.
 */
package com.talribex.distributionedition.bean

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Only type and data lack defaults, so every construction must supply both; data stays a raw
 * JsonElement until converted.
 */
data class SocketReceiveBean(
        @SerializedName("type")
        val type: String,
        @SerializedName("action")
        val action: Boolean = false,
        @SerializedName("title")
        val title: String = "",
        @SerializedName("content")
        val content: String = "",
        @SerializedName("msg_id")
        val msgId: String = "",
        @SerializedName("sound")
        val sound: String? = null,
        @SerializedName("data")
        val data: JsonElement
) {
    /**
     * Payload shape holding only a transaction code.
     */
    data class Transaction(
            @SerializedName("transaction_code")
            val transactionCode: String
    )

    data class Cmd(
            @SerializedName("cmd_type")
            val cmdType: Int
    )

    /**
     * Pairs an order code with its numeric status.
     */
    data class Order(
            @SerializedName("order_code")
            val orderCode: String,
            @SerializedName("order_status")
            val orderStatus: Int
    )
}
