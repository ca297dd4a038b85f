/*
 * Wraps the cancel request and its deserializer so the call can be awaited from a coroutine.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

/**
 * Holds both values until invoked; it adds no headers, retries or thread switching itself.
 */
internal class ApiUserCancelAwaitResponse<T : Any> (
    private val request: Request,
    private val deserializable: Deserializable<T>,
) {

    suspend operator fun invoke() = request.awaitResponseResult(deserializable)

}
