package com.talribex.distributionedition.bean

/**
 * Has no Gson names and is not Parcelable; renaming fields changes no serialized form.
 */
data class SystemCheckBean(
    val title: String,
    val icon: Int,
    val text: String,
    // hint
    val tips: String?,

    // data status
    val state: String,
    // check result
    val result: Boolean
)
