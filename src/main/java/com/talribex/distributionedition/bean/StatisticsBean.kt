/*
 * Holds one set of order statistics tagged by monthTag, filled by Gson from the JSON keys named in
 * each annotation.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * Counts and the qualifying-day number are strings while incomes are Double, so callers must parse
 * counts before arithmetic.
 */
data class StatisticsBean(
    //订单取消数量
    @SerializedName("cancel_count")
    val cancelCount: String,
    //订单完成数量
    @SerializedName("finish_count")
    val finishCount: String,
    //订单收入
    @SerializedName("order_income")
    val orderIncome: Double,
    //奖励金额
    @SerializedName("reward_income")
    val rewardIncome: Double,
    //符合标准天数
    @SerializedName("standard_num")
    val standardNum: String,
    //订单总收入
    @SerializedName("total_income")
    val totalIncome: Double,
    //月份
    @SerializedName("month_tag")
    val monthTag: String
                            )
