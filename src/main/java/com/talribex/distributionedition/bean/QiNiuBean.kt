/*
 * Pairs a token with a prefix string, both declared non-null.
 */
package com.talribex.distributionedition.bean

data class QiNiuBean(
    val prefix:String,
    val token:String
) {
}
