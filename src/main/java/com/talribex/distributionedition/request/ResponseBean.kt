package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError

/**
 * Gson fills these fields reflectively, so the vals get values despite the null initialisers.
 */
open class ResponseBean<out T> {

    /**
     * 请求成功状态码
     */
    val code: Int? = null

    /**
     * 服务器返回的消息
     */
    val message: String? = null

    val data: T? = null

    /**
     * 解析失败或网络连接失败时的错误信息
     */
    @Transient
    var error: FuelError? = null

    /**
     * 请求是否成功
     */
    var isOk = false

    /** Callers use the call form `isOk()`; it reads the property above. */
    @JvmName("isOkCall")
    fun isOk() = isOk
}
