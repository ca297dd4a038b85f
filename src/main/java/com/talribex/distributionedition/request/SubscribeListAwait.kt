/*
 * Suspends until a prepared Fuel request finishes, then returns its request, response and result,
 * with the body decoded by the given deserializer.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

class SubscribeListAwait<T : Any>(
    private val request: Request,
    private val deserializable: Deserializable<T>
) {

    suspend operator fun invoke() = request.awaitResponseResult(deserializable)
}
