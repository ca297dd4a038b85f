/*
 * Suspends on a Fuel request and returns the request, the response and a Result holding either the
 * deserialized value or the FuelError, so the caller handles failures.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result

suspend fun <T : Any> submitSubscribeAwait(request : Request,deserializable: Deserializable<T>): Triple<Request, Response, Result<T,FuelError>> {
    return request.awaitResponseResult(deserializable)
}
