/*
 * Awaits a Fuel request and parses its body with WithdrawApplyDeserializer, yielding the request,
 * the response and a ResponseBean<Any> or FuelError result.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.result.Result

internal suspend fun Request.awaitWithdrawApplyResponse(): Triple<Request, Response, Result<ResponseBean<Any>, FuelError>> {
    return this.awaitResponseResult(WithdrawApplyDeserializer())
}
