/*
 * Runs a Fuel request and decodes its body into a ResponseBean of NoticeBean. It returns the
 * request, the response and a success-or-FuelError result together.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result
import com.talribex.distributionedition.bean.NoticeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Request.awaitNoticeResponse(): Triple<Request, Response, Result<ResponseBean<NoticeBean>, FuelError>> {
    val deserializer = NoticeWeatherDeserializer()
    // Switches to the IO dispatcher so the network call and the parsing run there whatever the
    // caller's context.
    return withContext(Dispatchers.IO) {
        awaitResponseResult(deserializer)
    }
}
