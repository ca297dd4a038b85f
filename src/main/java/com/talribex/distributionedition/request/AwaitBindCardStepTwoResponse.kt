/*
 * Runs a Fuel request on the IO dispatcher and returns the request, response and result triple, so
 * a caller on the main thread can suspend without blocking.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T : Any> awaitBindCardStepTwoResponse(request: Request, deserializable: Deserializable<T>): Triple<Request, Response, Result<T, FuelError>> {
    return withContext(Dispatchers.IO) {
        // The deserializable fixes T, the success type inside the Result.
        request.awaitResponseResult(deserializable)
    }
}
