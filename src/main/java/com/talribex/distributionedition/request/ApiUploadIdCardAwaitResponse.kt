/*
 * Wraps a Fuel request and its deserializer so the upload call can be awaited from inside a
 * coroutine.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

internal class ApiUploadIdCardAwaitResponse<T : Any> (
    private val request: Request,
    private val deserializable: Deserializable<T>,
) {

    /**
     * Suspends until the response arrives, then returns Fuel's request, response and result
     * triple.
     */
    suspend operator fun invoke() = request.awaitResponseResult(deserializable)

}
