/*
 * Holds one user's profile and dashboard figures, which Gson parses from JSON. Each
 * @SerializedName key binds a snake_case field to a camelCase property. Implementing Serializable
 * lets the whole object pass through an Intent or Bundle.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because this is a data class, equals, hashCode and copy() cover all twenty-one constructor
 * properties. point arrives as a String while minPoint and nextPoint are Int, so any comparison
 * between them needs a numeric parse first.
 */
data class UserInfoBean(
        @SerializedName("agent_id")
        val agentId: Int,
        @SerializedName("area_code")
        val areaCode: Int,
        @SerializedName("dan")
        val dan: Int,
        @SerializedName("icon")
        val icon: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("lv")
        val lv: Int,
        @SerializedName("lv_name")
        val lvName: String,
        @SerializedName("min_point")
        val minPoint: Int,
        @SerializedName("money_deposit")
        val moneyDeposit: Double,
        @SerializedName("money_month_income")
        val moneyMonthIncome: Double,
        @SerializedName("money_yday_income")
        val moneyYdayIncome: Double,
        @SerializedName("name")
        val name: String,
        @SerializedName("next_point")
        val nextPoint: Int,
        @SerializedName("order_month_finish")
        val orderMonthFinish: Int,
        @SerializedName("order_today_cancel")
        val orderTodayCancel: Int,
        @SerializedName("order_today_finish")
        val orderTodayFinish: Int,
        @SerializedName("phone")
        val phone: String,
        @SerializedName("point")
        val point: String,
        @SerializedName("skill")
        val skill: String,
        @SerializedName("work")
        val work: Int,
        @SerializedName("ischeck")
        val ischeck: Int
) : Serializable
