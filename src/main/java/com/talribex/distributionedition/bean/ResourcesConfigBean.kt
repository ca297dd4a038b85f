/*
 * Gson model that holds one host string read from the JSON key "host".
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class ResourcesConfigBean(
    @SerializedName("host") val host: String
)
