/*
 * Suspends until the given Fuel request completes, returning its request, response and
 * parsed-result triple.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

suspend fun rePayOrderAwaitResult(request: Request, deserializable: Deserializable<ResponseBean<Any>>) = request.awaitResponseResult(deserializable)
