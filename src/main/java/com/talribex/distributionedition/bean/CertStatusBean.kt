/*
 * Gson matches JSON keys to these property names exactly, underscores included.
 */
package com.talribex.distributionedition.bean

data class CertStatusBean(
    val auth: Int,
    val icon: String,
    val id: Int,
    val idcard_back: String,
    val idcard_code: String,
    val idcard_font: String,
    val name: String
)
