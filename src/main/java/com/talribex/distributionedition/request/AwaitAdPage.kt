/*
 * Awaits a Fuel request on the IO dispatcher and returns the request, the response, and either the
 * parsed ResponseBean of AdBean or a FuelError.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.AdBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The body is parsed by the given AdPageDeserializer.
 */
suspend fun Request.awaitAdPageResult(deserializable: AdPageDeserializer): Triple<Request, Response, Result<ResponseBean<AdBean>, FuelError>> =
    withContext(Dispatchers.IO) {
        awaitResponseResult(deserializable)
    }
