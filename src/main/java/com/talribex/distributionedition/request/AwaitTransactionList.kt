/*
 * Suspends a Fuel request until its response arrives and decodes the body with the supplied
 * deserializer into a ResponseBean of TransactionBean.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.talribex.distributionedition.bean.TransactionBean

suspend fun Request.awaitTransactionList(deserializable: Deserializable<ResponseBean<TransactionBean>>)
        = awaitResponseResult(deserializable)
