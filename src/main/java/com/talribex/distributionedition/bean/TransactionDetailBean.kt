/*
 * Gson decodes one transaction's detail JSON into TransactionDetailBean. The flat class puts order
 * fields such as amount and helperRate beside withdrawal fields such as accounts, bankName, state
 * and reason. It keeps all money values as Strings, so callers must parse them before doing
 * arithmetic.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this class without running its constructor, so a missing key can leave a non-null
 * String as null, and state takes 0 from the JVM default rather than from its default argument;
 * inoutType is the only var.
 */
data class TransactionDetailBean(
        @SerializedName("code")
        val code: String,// 流水编号
        @SerializedName("order_code")
        val orderCode: String,// 订单编号
        @SerializedName("create_time")
        val createTime: Long,// 创建时间
        @SerializedName("fee_type")
        val feeType: String,// 条目类型描述
        @SerializedName("id")
        val id: String,
        @SerializedName("inout_type")
        var inoutType: Int,// 1收入 2支出
        @SerializedName("remark")
        val remark: String?,// 备注

        @SerializedName("amount")
        val amount: String,// 订单金额
        @SerializedName("total_fee")
        val totalFee: String,// 流水金额
        @SerializedName("type_str")
        val typeStr: String,// 条目类型
        @SerializedName("helper_rate")
        val helperRate: String,// 佣金比例

        @SerializedName("accounts")
        val accounts: String,//银行卡号
        @SerializedName("bank_name")
        val bankName: String,
        @SerializedName("money")
        val money: String,
        @SerializedName("reason")
        val reason: String?,// 拒绝原因
        @SerializedName("state")
        val state: Int = 0,// 提现状态：标识，0处理中（默认），1接收，2已发送，3到账，4退款（收益加一条数据），5失败（收益加一条数据）
        @SerializedName("state_str")
        val stateStr: String,// 状态 申请中、已完成、拒绝
        @SerializedName("state_type")
        val stateType: Int,
        @SerializedName("tid")
        val tid: String,// 订单号
        @SerializedName("username")
        val username: String
)
