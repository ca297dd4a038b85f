package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * 紧急联系人(返回的bean)
 */
data class EmergencyContactBean(
    @SerializedName("id")
    val id: Int,
    @SerializedName("import_name")
    val importName: String,
    @SerializedName("import_phone")
    val importPhone: String,
    @SerializedName("name")
    val name: String
)
