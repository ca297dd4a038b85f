// Stand-in for the app's backend (stubs/): orders, their states, photos, payment codes, dispatches and pushes.
package stubs.server

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres. */
fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
    if (lat1 == 0.0 && lng1 == 0.0 || lat2 == 0.0 && lng2 == 0.0) return 0f
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return (2 * 6371000.0 * asin(sqrt(a))).toFloat()
}

// Order states as the app reads them: 2 waiting in the pool, 3 taken, 11 arrived at pickup, 4 picked up and
// on the way, 5 delivered, 6 completed automatically; 1, 7, 9 cancelled.
private fun submitText(o: Order) = when (o.order_state) {
    2 -> "抢单"; 3 -> "就位"; 11 -> "拍照取货"; 4 -> if (o.pay == 0) "支付订单" else "拍照送达"
    in State.FINISHED -> "已完成"; else -> "已取消"
}

/** One order as the list beans (OrderBean.ListBean), the detail (OrderDetailBean) and the pushes read it. */
fun orderJson(o: Order, lat: Double, lng: Double): Map<String, Any?> {
    val t = now()
    val end = if (o.delivery_time > 0) o.delivery_time else t
    val late = if (o.hope_time > 0 && o.order_state != 2 && o.order_state !in State.CANCELLED) maxOf(0L, end - o.hope_time) else 0L
    val labels = listOfNotNull(
        if (o.vip) mapOf("name" to "VIP", "color" to "#FF9800") else null,
        if (o.premium_id > 0) mapOf("name" to "加价${o.premium_price}元", "color" to "#F44336") else null,
        if (o.is_need_photo) mapOf("name" to "需拍照", "color" to "#2196F3") else null)
    return linkedMapOf(
        "order_id" to o.order_id.toString(), "order_code" to o.order_code, "order_state" to o.order_state,
        "order_type" to o.order_type, "order_typename" to o.order_typename, "order_sourcename" to o.order_sourcename,
        "icon" to o.icon, "vip" to o.vip, "price" to o.price, "collect_price" to o.collect_price, "tip" to o.tip,
        "pay" to o.pay, "premium_id" to o.premium_id, "premium_price" to o.premium_price,
        "premium_pay_status" to o.premium_pay_status, "order_name" to o.order_name, "pre_price" to o.pre_price,
        "goods" to o.goods, "note" to o.note, "tag" to o.tag, "label" to labels, "pre_time" to o.pre_time,
        "is_need_photo" to o.is_need_photo, "require" to o.require,
        "source" to o.source, "source_number" to o.source_number, "source_person" to o.source_person,
        "source_phone" to o.source_phone, "source_lat" to o.source_lat, "source_lng" to o.source_lng,
        "target" to o.target, "target_number" to o.target_number, "target_person" to o.target_person,
        "target_phone" to o.target_phone, "target_lat" to o.target_lat, "target_lng" to o.target_lng,
        "distance" to distance(o.source_lat, o.source_lng, o.target_lat, o.target_lng),
        "startDistance" to distance(lat, lng, o.source_lat, o.source_lng),
        "waiting_time" to (if (o.order_state == 2) t - o.create_time else 0L),
        "create_time" to o.create_time, "hope_time" to o.hope_time, "receive_time" to o.receive_time,
        "arrive_time" to o.arrive_time, "pickup_time" to o.pickup_time, "delivery_time" to o.delivery_time,
        "finsh_time" to o.finsh_time, "is_timeout" to (late > 0), "timeout_second" to late,
        "re_order" to (if (o.order_state == 3 || o.order_state == 11) 1 else 0),
        "repay_order" to (if (o.pay == 0 && (o.order_state == 11 || o.order_state == 4)) 1 else 0),
        "submit" to submitText(o), "redirect" to 0, "webview" to "", "hide" to 0, "hide_desc" to "",
        "photos" to o.photos)
}

private fun Call.own(r: Rider): Order {
    val o = st.order(need("order_code", "订单编号")) ?: fail("订单不存在")
    if (o.rider != r.id) fail("这不是您的订单")
    return o
}

private fun heldForOther(st: State, o: Order, r: Rider) = st.dispatches.any { it.order_code == o.order_code && it.state == 0 && it.rider != r.id }

/** Assigns a pool order to a rider, as grabbing and accepting a dispatch both do. */
private fun take(st: State, o: Order, r: Rider) {
    if (r.enable != 1) fail("您还未完成认证，不能接单")
    if (r.work != 1) fail("请先开工再接单")
    if (o.order_state != 2 || o.rider != 0) fail("手慢了，订单已被抢")
    if (st.activeOrders(r).size >= r.max_orders + r.extra_orders) fail("已达到可接单上限")
    o.rider = r.id; o.order_state = 3; o.receive_time = now()
}

private fun sendOrder(o: Order, dispatchId: String, lat: Double, lng: Double) =
    orderJson(o, lat, lng) + mapOf("dispatch_id" to dispatchId, "countdown" to 60)

fun newOrderPush(st: State, code: String): String {
    val o = st.order(code)?.takeIf { it.order_state == 2 && it.rider == 0 } ?: fail("不是待抢订单: $code")
    return gson.toJson(mapOf("type" to "orderpool_update", "action" to true, "title" to "新订单",
        "content" to "${o.source} → ${o.target}", "msg_id" to "P${st.nextId()}", "sound" to "sound_order_new",
        "data" to sendOrder(o, "", 0.0, 0.0)))
}

fun dispatchPush(st: State, code: String, phone: String): String {
    val r = st.riders.find { it.phone == phone } ?: fail("没有这个骑手: $phone")
    val o = st.order(code)?.takeIf { it.order_state == 2 && it.rider == 0 && !heldForOther(st, it, r) } ?: fail("订单不能指派: $code")
    val d = Dispatch().apply { id = "D${st.nextId()}"; order_code = code; rider = r.id }
    st.dispatches += d
    val m = Message().apply {
        msg_code = "M${st.nextId()}"; rider = r.id; type = "dispatch_order"; title = "指派订单"; action = true
        content = "平台为您指派了订单${o.order_code}"; message = content; create_time = now(); data = gson.toJsonTree(mapOf("order_code" to code))
    }
    st.messages += m
    return gson.toJson(mapOf("type" to "dispatch_order", "action" to true, "title" to m.title, "content" to m.content,
        "msg_id" to m.msg_code, "sound" to "sound_order_specify_new", "data" to sendOrder(o, d.id, r.lat, r.lng)))
}

fun orderRoutes(): Map<String, Handler> = mapOf(
    "/v1/order/getOrderList" to handler {
        val r = rider()
        val list = if (r.work != 1 || r.enable != 1) emptyList() else st.orders
            .filter { it.order_state == 2 && it.rider == 0 && it.agent_id == r.agent_id && !heldForOther(st, it, r) }
            .map { orderJson(it, r.lat, r.lng) }.sortedBy { it["startDistance"] as Float }
        mapOf("list" to list, "count" to list.size, "pagesize" to list.size, "pages" to 1)
    },
    "/v1/order/myorder" to handler {
        val r = rider()
        val states = when (int("order_state")) { 1 -> setOf(3, 11); 2 -> setOf(4); 3 -> State.FINISHED; else -> fail("订单状态不正确") }
        val size = maxOf(int("pagesize", 10), 1)
        val all = st.orders.filter { it.rider == r.id && it.order_state in states }.sortedByDescending { maxOf(it.receive_time, it.finsh_time) }
        mapOf("list" to all.page(int("curPage", 1), size).map { orderJson(it, r.lat, r.lng) },
            "count" to all.size, "pagesize" to size, "pages" to (all.size + size - 1) / size)
    },
    "/v1/order/getnum" to handler {
        val r = rider()
        val pool = st.orders.count { it.order_state == 2 && it.rider == 0 && it.agent_id == r.agent_id }
        val web = listOf(
            mapOf("title" to "帮手手册", "icon" to "", "url" to "$base/helper/manual/index.html"),
            mapOf("title" to "帮手须知", "icon" to "", "url" to "$base/helper/notice.html"),
            mapOf("title" to "投诉建议", "icon" to "", "url" to "$base/helper/complain/index.html"))
        mapOf("normal_num" to r.max_orders, "received_num" to st.activeOrders(r).size, "extra_num" to r.extra_orders,
            "auth_url" to web[0]["url"], "webview" to web, "bang_url" to web[1]["url"],
            "bang_num" to st.messages.count { it.rider == r.id && !it.received }.toString(),
            "map_url" to web[2]["url"], "map_num" to pool.toString())
    },
    "/v1/order/orderdetail" to handler {
        val r = rider()
        val o = st.order(need("order_code", "订单编号")) ?: fail("订单不存在")
        if (o.rider != r.id && (o.rider != 0 || o.agent_id != r.agent_id)) fail("手慢了，订单已被抢")
        orderJson(o, r.lat, r.lng)
    },
    "/v1/order/receive" to handler {
        val r = rider()
        val o = st.order(need("order_code", "订单编号")) ?: fail("订单不存在")
        if (heldForOther(st, o, r)) fail("手慢了，订单已被抢")
        take(st, o, r)
        Ok("抢单成功")
    },
    "/v1/orderDispatch/accept" to handler {
        val r = rider()
        val d = st.dispatches.find { it.id == str("dispatch_id") && it.rider == r.id } ?: fail("指派不存在")
        if (d.state != 0) fail("该指派已处理")
        take(st, st.order(d.order_code)!!, r)
        d.state = 1
        Ok("接单成功", mapOf("order_code" to d.order_code))
    },
    "/v1/orderDispatch/refuse" to handler {
        val r = rider()
        val d = st.dispatches.find { it.id == str("dispatch_id") && it.rider == r.id } ?: fail("指派不存在")
        if (d.state != 0) fail("该指派已处理")
        d.state = 2
        Ok("已拒绝")
    },
    "/v1/order/Arrive" to handler {
        val o = own(rider())
        if (o.order_state != 3) fail("当前订单状态不能就位")
        o.order_state = 11; o.arrive_time = now()
        Ok("已就位")
    },
    "/v1/order/pickup" to handler {
        val o = own(rider())
        if (o.order_state != 11) fail("请先到达取件地点")
        if (o.is_need_photo && o.photos["11"].isNullOrEmpty()) fail("请先上传取件照片")
        o.order_state = 4; o.pickup_time = now()
        Ok("取件成功")
    },
    "/v1/order/delivery" to handler {
        val r = rider()
        val o = own(r)
        if (o.order_state != 4) fail("请先取件")
        if (o.pay == 0) fail("订单未支付，请先收款")
        if (o.is_need_photo && o.photos["4"].isNullOrEmpty()) fail("请先上传送达照片")
        o.order_state = 5; o.delivery_time = now(); o.finsh_time = o.delivery_time
        st.records += State.incomeRecord(o)
        val late = o.hope_time > 0 && o.delivery_time > o.hope_time
        st.points += PointLog().apply {
            id = st.nextId(); rider = r.id; create_time = o.delivery_time
            point = if (late) -2 else 2; remark = (if (late) "配送超时 " else "准时送达 ") + o.order_code
        }
        Ok("送达成功")
    },
    "/v1/order/upload" to handler {
        val o = own(rider())
        val status = int("status")
        if (status != o.order_state || status !in setOf(11, 4)) fail("照片与订单状态不符")
        val keys = try { gson.fromJson(need("img", "照片"), Array<String>::class.java).toList() } catch (e: Exception) { fail("照片格式不正确") }
        val stored = keys.map { it.substringAfter("/files/") }
        if (stored.isEmpty()) fail("请先拍照")
        stored.firstOrNull { it !in st.uploads }?.let { fail("照片未上传: $it") }
        o.photos[status.toString()] = stored
        Ok("上传成功")
    },
    "/v1/order/ReOrder" to handler {
        val o = own(rider())
        if (o.order_state != 3 && o.order_state != 11) fail("已取件的订单不能转单")
        o.rider = 0; o.order_state = 2; o.receive_time = 0; o.arrive_time = 0; o.photos.clear()
        Ok("转单成功")
    },
    "/v1/order/RePayOrder" to handler {
        val o = own(rider())
        if (o.pay != 0 || (o.order_state != 11 && o.order_state != 4)) fail("该订单不能重新支付")
        if (str("is_comfire") != "1") Ok("确定让用户重新支付订单吗？确认后本单将取消并通知用户按¥${o.price}重新下单")
        else { o.order_state = 7; o.cancel_time = now(); Ok("订单已取消，已通知用户重新支付") }
    },
    "/v1/order/cancel" to handler {
        val o = own(rider())
        if (o.order_state != 3 && o.order_state != 11) fail("当前订单状态不能取消")
        o.order_state = 7; o.cancel_time = now()
        Ok("订单已取消")
    },
    "/v1/order/GetPayCode" to handler {
        val o = own(rider())
        if (o.pay != 0) fail("订单已支付")
        mapOf("create_time" to o.create_time, "image" to "qrcode,$base/helper/orderPay/index.html?order_code=${o.order_code}",
            "order_code" to o.order_code, "order_name" to o.order_name, "order_type" to o.order_type,
            "price" to "%.2f".format(o.price), "type_name" to o.order_typename, "weight" to o.weight)
    },
    "/v1/order_premium/info" to handler {
        val o = own(rider())
        if (o.premium_id <= 0) fail("该订单没有差价")
        mapOf("create_date" to day(o.create_time).toString(), "create_time" to o.create_time, "order_code" to o.order_code,
            "pay_qrcode" to "$base/helper/orderPremium/index.html?order_code=${o.order_code}", "pay_source" to 1,
            "pay_status" to (if (o.premium_pay_status) 1 else 0), "price" to "%.2f".format(o.premium_price), "remark" to "用户加价")
    },
    // What the customer's payment pages post once paid.
    "/helper/orderPay/pay" to handler {
        val o = st.order(str("order_code")) ?: fail("订单不存在")
        if (o.pay != 0) fail("订单已支付")
        o.pay = 1
        Ok("支付成功")
    },
    "/helper/orderPremium/pay" to handler {
        val o = st.order(str("order_code"))?.takeIf { it.premium_id > 0 } ?: fail("订单不存在")
        if (o.premium_pay_status) fail("差价已支付")
        o.premium_pay_status = true
        Ok("支付成功")
    },
    "/v1/order/qiniu" to handler {
        rider()
        val scope = "order/" + str("type").ifEmpty { "photo" }
        val deadline = now() + 3600
        val policy = gson.toJson(mapOf("scope" to scope, "deadline" to deadline, "uploadUrl" to "$base/qiniu/upload"))
        // This upload token is "stub:", then a random id, then the URL-safe Base64 policy, with no
        // signature. A Qiniu upload token is the access key, an HMAC-SHA1 signature of the encoded
        // policy, and the encoded policy itself.
        val token = "stub:" + UUID.randomUUID().toString().replace("-", "") + ":" +
            Base64.getUrlEncoder().encodeToString(policy.toByteArray())
        st.tokens[token] = deadline
        mapOf("prefix" to "$base/files/", "token" to token)
    },
    // The storage upload, answered as the storage service does (no envelope): {"key","hash"} or {"error"}.
    "/qiniu/upload" to handler {
        fun answer(status: Int, body: Map<String, Any>) = Raw(status, "application/json", gson.toJson(body).toByteArray())
        val token = str("token")
        val deadline = st.tokens[token]
        val file = files["file"]
        when {
            deadline == null || deadline < now() -> answer(401, mapOf("error" to "bad token"))
            file == null || file.bytes.isEmpty() -> answer(400, mapOf("error" to "file is empty"))
            else -> {
                // Qiniu answers with its etag in the hash field, a URL-safe Base64 string. This
                // code answers with a lowercase hex SHA-1 of the file bytes instead.
                val hash = MessageDigest.getInstance("SHA-1").digest(file.bytes).joinToString("") { "%02x".format(it) }
                // The scope is read straight from the token's last segment. Whether the token is
                // accepted depends only on the deadline stored for it in st.tokens. Qiniu checks
                // the token's signature and the deadline written inside its policy.
                val policy = String(Base64.getUrlDecoder().decode(token.substringAfterLast(':')))
                val scope = gson.fromJson(policy, Map::class.java)["scope"]
                val key = str("key").ifEmpty { "$scope/$hash.${file.filename.substringAfterLast('.', "jpg")}" }
                st.uploads[key] = file.bytes
                answer(200, mapOf("key" to key, "hash" to hash))
            }
        }
    },
    "/v1/index/servicePhone" to handler { mapOf("customer_phone" to st.config.service_phone) },
    "/v1/orderConfig/index" to handler { rider(); mapOf("map_switch" to st.config.map_switch, "delivery_mode" to st.config.delivery_mode) },
)
