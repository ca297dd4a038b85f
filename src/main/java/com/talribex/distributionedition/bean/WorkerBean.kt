/*
 * Immutable value without SerializedName annotations, so Gson would match keys to property names
 * directly.
 */
package com.talribex.distributionedition.bean

data class WorkerBean(
    val id: String,
    val name: String,
    val phone: String,
    val work: Boolean
)
