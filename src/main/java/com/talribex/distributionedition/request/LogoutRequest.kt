package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

/**
 * Failures come back inside the returned Result instead of being thrown.
 */
suspend fun awaitLogoutResult(request: Request, deserializable: Deserializable<ResponseBean<Any>>) =
    request.awaitResponseResult(deserializable)
