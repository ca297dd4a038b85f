package com.talribex.distributionedition.bean

/**
 * Immutable pair of a region name and a code, compared by value.
 */
data class JoinAddress(val adName:String,val adCode:String)
