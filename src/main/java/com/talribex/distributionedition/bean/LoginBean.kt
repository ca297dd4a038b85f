package com.talribex.distributionedition.bean

/**
 * Immutable holder for enable, key, userid, lm_id and username, compared by value.
 */
data class LoginBean(val enable:Int,val key:String,val userid:Int,val lm_id:String,val username:String)
