// Stand-in for the app's backend (stubs/): wallet, withdrawals, transaction records, bank cards, statistics and points.
package stubs.server

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

val INCOME = setOf(1, 3, 6, 8, 26)
private val LOGGER_TYPES = mapOf(1 to setOf(1, 3), 2 to setOf(6, 8, 26), 3 to setOf(7, 9, 20), 4 to setOf(19))
private val TYPE_NAMES = mapOf(1 to "订单收入", 3 to "订单收入", 6 to "售后奖励", 8 to "平台奖励", 26 to "工资发放",
    7 to "售后处罚", 9 to "平台处罚", 20 to "超时处罚", 19 to "提现")
private val WITHDRAW_STATES = mapOf(0 to "审核中", 3 to "提现成功", 5 to "提现失败")

/** A record's effect on the balance: income adds, penalties and withdrawals take away, a failed withdrawal is refunded. */
private fun signed(r: Record) = when {
    r.inout_type in INCOME -> r.amount
    r.inout_type == 19 && r.state == 5 -> 0.0
    else -> -r.amount
}

fun balance(st: State, r: Rider) = money(st.records.filter { it.rider == r.id }.sumOf(::signed))
/** What may be withdrawn: the balance above the deposit the wallet must keep. */
fun withdrawable(st: State, r: Rider) = money(maxOf(0.0, balance(st, r) - r.deposit))
fun pointsOf(st: State, r: Rider) = r.base_point + st.points.filter { it.rider == r.id }.sumOf { it.point }

private fun Call.card(): BankPrefix {
    val number = need("bankcode", "银行卡号").filter { !it.isWhitespace() }
    if (!Regex("^\\d{16,19}$").matches(number)) fail("银行卡号不正确")
    return st.banks.filter { number.startsWith(it.prefix) }.maxByOrNull { it.prefix.length } ?: fail("暂不支持该银行的卡")
}

private fun Call.bankJson(c: Card) = mapOf("bankImg" to base + c.bankImg, "bankName" to c.bankName, "code" to c.code, "create_time" to c.create_time,
    "enable" to 1, "helper_id" to c.rider, "id" to c.id, "name" to c.name, "bankType" to c.bankType, "phone" to c.phone)

private fun detailJson(st: State, rec: Record): Map<String, Any?> {
    val card = st.cards.find { it.id == rec.bank_id }
    val order = st.order(rec.order_code)
    return mapOf("code" to rec.id, "order_code" to rec.order_code, "create_time" to rec.create_time,
        "fee_type" to (if (rec.inout_type in INCOME) "income" else "expend"), "id" to rec.id, "inout_type" to rec.inout_type,
        "remark" to rec.remark, "amount" to "%.2f".format(order?.price ?: rec.amount), "total_fee" to "%.2f".format(rec.amount),
        "type_str" to TYPE_NAMES[rec.inout_type], "helper_rate" to rec.helper_rate,
        "accounts" to (card?.code?.let { it.take(4) + " **** **** " + it.takeLast(4) } ?: ""), "bank_name" to (card?.bankName ?: ""),
        "money" to "%.2f".format(rec.amount), "reason" to rec.reason, "state" to rec.state, "state_str" to (if (rec.inout_type == 19) WITHDRAW_STATES[rec.state] else ""),
        "state_type" to when (rec.state) { 3 -> 1; 5 -> 3; else -> 2 }, "tid" to rec.id,
        "username" to (card?.name ?: st.rider(rec.rider)?.name ?: ""))
}

/** Figures of one rider between two days (inclusive), as StatisticsBean reads them. */
private fun stats(st: State, r: Rider, from: LocalDate, to: LocalDate, tag: String): Map<String, Any> {
    fun inRange(t: Long) = t > 0 && day(t) in from..to
    val done = st.orders.filter { it.rider == r.id && it.order_state in State.FINISHED && inRange(it.finsh_time) }
    val recs = st.records.filter { it.rider == r.id && inRange(it.create_time) }
    val orderIncome = money(recs.filter { it.inout_type == 1 || it.inout_type == 3 }.sumOf { it.amount })
    val reward = money(recs.filter { it.inout_type in setOf(6, 8, 26) }.sumOf { it.amount })
    return mapOf("cancel_count" to st.orders.count { it.rider == r.id && it.order_state in State.CANCELLED && inRange(it.cancel_time) }.toString(),
        "finish_count" to done.size.toString(), "order_income" to orderIncome, "reward_income" to reward,
        "standard_num" to done.count { it.hope_time == 0L || it.delivery_time <= it.hope_time }.toString(),
        "total_income" to money(orderIncome + reward), "month_tag" to tag)
}

fun walletRoutes(): Map<String, Handler> = mapOf(
    "/v1/member/center" to handler {
        val r = rider()
        mapOf("amount" to withdrawable(st, r), "balance" to balance(st, r), "deposit" to r.deposit,
            "t_amount" to money(st.records.filter { it.rider == r.id && it.inout_type == 19 && it.state == 0 }.sumOf { it.amount }))
    },
    "/v1/member/dataBoard" to handler {
        val r = rider()
        when (str("type")) {
            "daily" -> {
                val digits = need("date", "日期").filter { it.isDigit() }
                val d = try { LocalDate.parse(digits, DateTimeFormatter.BASIC_ISO_DATE) } catch (e: Exception) { fail("日期不正确") }
                stats(st, r, d, d, d.toString())
            }
            "month" -> {
                val now = YearMonth.from(day(now()))
                val months = (0L until 12L).map { now.minusMonths(it) }
                paged(months, int("page", 1), int("size", 6)) { m -> stats(st, r, m.atDay(1), m.atEndOfMonth(), m.toString()) }
            }
            else -> fail("统计类型不正确")
        }
    },
    "/v1/withdraw/init" to handler { rider(); mapOf("charge" to st.config.withdraw_charge, "transfer_time_string" to st.config.transfer_time) },
    "/v1/withdraw/apply" to handler {
        val r = rider()
        val card = st.cards.find { it.id == str("bank_id") && it.rider == r.id } ?: fail("请选择银行卡")
        val amount = dbl("money") ?: fail("请输入提现金额")
        if (amount < 100) fail("提现金额不能少于100元")
        if (amount > withdrawable(st, r)) fail("提现金额超过可提现余额")
        st.records += Record().apply {
            id = "W${st.nextId()}"; rider = r.id; inout_type = 19; this.amount = money(amount); bank_id = card.id
            remark = "提现到${card.bankName}(${card.code.takeLast(4)})"; create_time = now(); state = 0
        }
        Ok("提现申请已提交")
    },
    "/v1/withdraw/index" to handler {
        val r = rider()
        val review = when (int("type", 1)) { 1 -> true; 2 -> false; else -> fail("类型不正确") }
        val list = st.records.filter { it.rider == r.id && it.inout_type == 19 && (it.state == 0) == review }.sortedByDescending { it.create_time }
        paged(list, int("page", 1), int("size", 15)) { w ->
            mapOf("create_time" to w.create_time, "money" to "%.2f".format(w.amount), "state" to w.state,
                "state_str" to WITHDRAW_STATES[w.state], "tid" to w.id)
        }
    },
    "/v1/withdraw/detail" to handler {
        val r = rider()
        detailJson(st, st.records.find { it.id == str("record_id") && it.rider == r.id && it.inout_type == 19 } ?: fail("记录不存在"))
    },
    "/v1/logger/index" to handler {
        val r = rider()
        val type = int("type")
        val month = str("date").takeIf { it.isNotEmpty() }?.let {
            try { YearMonth.parse(it, DateTimeFormatter.ofPattern("yyyy-M")) } catch (e: Exception) { fail("月份不正确") }
        }
        val list = st.records.filter { rec ->
            rec.rider == r.id && (type == 0 || rec.inout_type in LOGGER_TYPES[type].orEmpty()) &&
                (month == null || YearMonth.from(day(rec.create_time)) == month)
        }.sortedByDescending { it.create_time }
        paged(list, int("page", 1), int("size", 15)) { rec ->
            mapOf("id" to rec.id, "total_fee" to rec.amount, "inout_type" to rec.inout_type, "remark" to rec.remark,
                "create_time" to rec.create_time, "type_str" to TYPE_NAMES[rec.inout_type],
                "fee_type" to if (rec.inout_type in INCOME) "income" else "expend")
        }
    },
    "/v1/logger/detail" to handler {
        val r = rider()
        detailJson(st, st.records.find { it.id == str("record_id") && it.rider == r.id } ?: fail("记录不存在"))
    },
    "/v1/bank/mybank" to handler { val r = rider(); st.cards.find { it.rider == r.id }?.let { bankJson(it) } },
    "/v1/bank/delbank" to handler {
        val r = rider()
        val c = st.cards.find { it.id == str("id") && it.rider == r.id } ?: fail("银行卡不存在")
        if (c.code != str("bankcode").filter { !it.isWhitespace() }) fail("银行卡号不符")
        if (st.records.any { it.bank_id == c.id && it.state == 0 && it.inout_type == 19 }) fail("有提现正在审核，暂不能解绑")
        st.cards.remove(c)
        Ok("解绑成功")
    },
    "/v1/bank/banksetp1" to handler {
        val r = rider()
        if (st.cards.any { it.rider == r.id }) fail("您已绑定银行卡，请先解绑")
        val name = need("name", "持卡人姓名")
        if (r.name.isNotEmpty() && name != r.name) fail("持卡人须与实名认证一致")
        val b = card()
        mapOf("bank" to b.code, "bankImg" to "$base/img/bank/${b.code}.png", "bankName" to b.name, "cardType" to b.type,
            "cardTypeName" to b.type_name, "validated" to true)
    },
    "/v1/bank/banksetp2" to handler {
        val r = rider()
        val b = card()
        val name = need("name", "持卡人姓名")
        if (r.name.isNotEmpty() && name != r.name) fail("持卡人须与实名认证一致")
        val idcard = need("idcard", "身份证号").uppercase()
        r.idcard["idcard_code"]?.let { if (it != idcard) fail("身份证号与实名认证不一致") }
        val phone = need("phone", "预留手机号")
        if (!Regex("^1\\d{10}$").matches(phone)) fail("手机号格式不正确")
        val number = str("bankcode").filter { !it.isWhitespace() }
        st.pendingCards[r.id] = Card().apply {
            rider = r.id; code = number; this.name = name; this.phone = phone; this.idcard = idcard
            bank = b.code; bankName = b.name; bankImg = "/img/bank/${b.code}.png"; bankType = b.type_name
        }
        mapOf("bankcode" to number, "bankname" to b.name, "name" to name, "phone" to phone)
    },
    "/v1/bank/banksetp3" to handler {
        val r = rider()
        val c = st.pendingCards[r.id] ?: fail("请重新填写银行卡信息")
        if (c.code != str("bankcode").filter { !it.isWhitespace() } || c.phone != str("phone")) fail("银行卡信息不符，请重新填写")
        checkCode(c.phone, "303", str("code"))
        c.id = "B${st.nextId()}"; c.create_time = now()
        st.cards += c
        st.pendingCards.remove(r.id)
        Ok("绑定成功")
    },
)
