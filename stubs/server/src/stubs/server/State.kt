// Stand-in for the app's backend (stubs/): the in-memory data, seeded from stubs/server/seed.json.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** Seconds since the epoch: every time the server stores or sends is in seconds, as the app reads them. */
fun now(): Long = System.currentTimeMillis() / 1000
val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
fun day(t: Long) = Instant.ofEpochSecond(t).atZone(ZONE).toLocalDate()
fun money(v: Double) = Math.round(v * 100) / 100.0

class Rider {
    var id = 0; var phone = ""; var password = ""; var name = ""; var icon = ""
    var enable = 0; var agent_id = 0; var area_code = ""; var lm_id = ""
    var work = 0; var ischeck = 0; var deposit = 0.0; var base_point = 0
    var skills = mutableListOf<Int>(); var max_orders = 3; var extra_orders = 0
    var create_time = 0L
    /** Certification progress (RegisterProcessBean): status 0 new, 1 under review, 2 passed, 3 refused. */
    var cert_status = 0; var reason = ""; var train_id = 0; var scene = 0; var exam = 0
    var idcard = mutableMapOf<String, String>()
    var contact_name = ""; var contact_phone = ""
    /** Equipment bought with the training booking: equipment id to count. */
    var bought = mutableMapOf<String, Int>()
    // Filled while the server runs.
    var key: String? = null; var uuid: String? = null
    var lat = 0.0; var lng = 0.0; var foreground = -1; var device_token = ""
    var online = mutableMapOf<String, Long>()
    val onlineSeconds get() = online.values.sum()
}

class Order {
    var order_id = 0; var order_code = ""; var order_state = 2; var agent_id = 0; var rider = 0
    var order_type = 1; var order_typename = ""; var order_sourcename = ""; var icon = 1; var vip = false
    var price = 0.0; var collect_price = 0.0; var tip = "0"; var pay = 1
    var premium_id = 0; var premium_price = 0.0; var premium_pay_status = false
    var order_name = ""; var pre_price = 0.0; var goods = ""; var weight = 1; var note = ""
    var tag = listOf<String>(); var pre_time = ""; var is_need_photo = false; var require = ""
    var source = ""; var source_number = ""; var source_person = ""; var source_phone = ""
    var source_lat = 0.0; var source_lng = 0.0
    var target = ""; var target_number = ""; var target_person = ""; var target_phone = ""
    var target_lat = 0.0; var target_lng = 0.0
    var create_time = 0L; var hope_time = 0L; var receive_time = 0L; var arrive_time = 0L
    var pickup_time = 0L; var delivery_time = 0L; var finsh_time = 0L; var cancel_time = 0L
    /** Photo keys per order state they were taken in (11 pickup, 4 delivery). */
    var photos = mutableMapOf<String, List<String>>()
}

/** A wallet entry. inout_type: 1 order income, 6/8 reward, 26 wages, 7/9/20 penalty, 19 withdrawal. */
class Record {
    var id = ""; var rider = 0; var inout_type = 1; var amount = 0.0; var remark = ""
    var order_code = ""; var create_time = 0L; var helper_rate = ""
    /** Withdrawals: state 0 under review, 3 paid out, 5 failed (refunded); bank card used. */
    var state = 0; var bank_id = ""; var reason = ""
}

class Card {
    var id = ""; var rider = 0; var code = ""; var name = ""; var phone = ""; var idcard = ""
    var bank = ""; var bankName = ""; var bankImg = ""; var bankType = ""; var create_time = 0L
}

class Notice {
    var id = ""; var title = ""; var content = ""; var text = ""; var source = ""
    /** 0 list only, 1 top banner, 2 bottom (weather) line, 3 pop-up dialog. */
    var show_type = 0; var agent_id = 0; var target = 0
    var create_time = 0L; var start_time = 0L; var end_time = 0L
}

class Message {
    var msg_code = ""; var rider = 0; var type = ""; var title = ""; var content = ""; var message = ""
    var action = false; var create_time = 0L; var data: JsonElement = JsonObject(); var received = false
}

class PointLog { var id = 0; var rider = 0; var point = 0; var remark = ""; var create_time = 0L }

/** Training equipment; kind (box, clothes, raincoat, insure) is what the progress counts; buy 1 = must buy. */
class Equip { var id = 0; var kind = ""; var name = ""; var image = ""; var price = 0.0; var stock = 0; var buy = 0 }

class Session {
    var id = 0; var agent_id = 0; var adcode = 0; var address = ""; var contact_name = ""; var contact_phone = ""
    /** The session's day: in_days days after the server starts. */
    var in_days = 0; var date = ""; var time = ""; var label = ""; var limit = 0
    var equipment = listOf<Int>(); var booked = mutableListOf<Int>()
}

class Dispatch { var id = ""; var order_code = ""; var rider = 0; var state = 0; var countdown = 60 }
class City { var id = 0; var code = ""; var name = ""; var full_name = ""; var letter = ""; var agent_id: String? = null; var enabled = 1 }
class Area { var id = 0; var value = ""; var label = ""; var full_name = ""; var children: List<Area>? = null }
class BankPrefix { var prefix = ""; var code = ""; var name = ""; var type = ""; var type_name = "" }
class Level { var lv = 0; var name = ""; var min_point = 0 }
class Skill { var id = 0; var name = "" }
class Version { var build = 0; var version = ""; var content = ""; var link = ""; var is_forced = false }
class SmsCode(val code: String, val time: Long)

class Config {
    var service_phone = ""; var amapkey = ""; var lbs = 0; var line = 0; var ttl = 7L; var ttlb = 20L
    var map_switch = 0; var delivery_mode = 0; var withdraw_charge = "0"; var transfer_time = ""
    var ad_image = ""; var ad_link = ""; var ad_title = ""; var home_ad_image = ""; var home_ad_link = ""
    var exam_answers = listOf<String>()
}

/** All the server knows. Handlers run one at a time (StubServer locks on this object). */
class State {
    var config = Config()
    var riders = mutableListOf<Rider>(); var orders = mutableListOf<Order>(); var records = mutableListOf<Record>()
    var cards = mutableListOf<Card>(); var notices = mutableListOf<Notice>(); var messages = mutableListOf<Message>()
    var points = mutableListOf<PointLog>(); var sessions = mutableListOf<Session>(); var equipment = mutableListOf<Equip>()
    var dispatches = mutableListOf<Dispatch>(); var cities = mutableListOf<City>(); var areas = mutableListOf<Area>()
    var banks = mutableListOf<BankPrefix>(); var levels = mutableListOf<Level>(); var skills = mutableListOf<Skill>()
    var versions = mutableListOf<Version>(); var input_amounts = mutableListOf<String>()
    // Filled while the server runs.
    @Transient var sms = mutableMapOf<String, SmsCode>()
    @Transient var uploads = mutableMapOf<String, ByteArray>()
    @Transient var tokens = mutableMapOf<String, Long>()
    @Transient var pendingCards = mutableMapOf<Int, Card>()
    @Transient var joins = mutableListOf<Map<String, String>>()
    @Transient var complaints = mutableListOf<Map<String, String>>()
    @Transient var acks = mutableListOf<String>()
    @Transient var seq = 1000

    fun nextId() = ++seq
    fun rider(id: Int) = riders.find { it.id == id }
    fun order(code: String) = orders.find { it.order_code == code }
    fun activeOrders(r: Rider) = orders.filter { it.rider == r.id && it.order_state in ACTIVE }

    companion object {
        val ACTIVE = setOf(3, 11, 4)
        val FINISHED = setOf(5, 6)
        val CANCELLED = setOf(1, 7, 9)

        /** Seed times are minutes relative to the moment of loading (negative = past), so the data stays current. */
        fun load(file: File): State {
            val s = Gson().fromJson(file.readText(), State::class.java)
            val t = now()
            fun at(m: Long) = if (m == 0L) 0L else t + m * 60
            s.riders.forEach { it.create_time = at(it.create_time) }
            s.orders.forEach {
                it.create_time = at(it.create_time); it.hope_time = at(it.hope_time); it.receive_time = at(it.receive_time)
                it.arrive_time = at(it.arrive_time); it.pickup_time = at(it.pickup_time)
                it.delivery_time = at(it.delivery_time); it.finsh_time = at(it.finsh_time); it.cancel_time = at(it.cancel_time)
            }
            s.records.forEach { it.create_time = at(it.create_time) }
            s.points.forEach { it.create_time = at(it.create_time) }
            s.messages.forEach { it.create_time = at(it.create_time) }
            s.cards.forEach { it.create_time = at(it.create_time) }
            s.sessions.forEach { it.date = day(t + it.in_days * 86400L).toString() }
            s.notices.forEach {
                it.create_time = at(it.create_time); it.start_time = at(it.start_time); it.end_time = at(it.end_time)
            }
            // Each finished order already paid its rider: its income entry is part of the records.
            s.orders.filter { it.order_state in FINISHED && it.rider != 0 }.forEach { s.records += incomeRecord(it) }
            s.seq = (s.orders.map { it.order_id } + s.riders.map { it.id } + 1000).maxOrNull()!!
            return s
        }

        fun incomeRecord(o: Order) = Record().apply {
            id = "R" + o.order_code; rider = o.rider; inout_type = 1; order_code = o.order_code
            amount = money(o.collect_price + if (o.premium_pay_status) o.premium_price else 0.0)
            remark = "订单${o.order_code}收入"; create_time = if (o.finsh_time > 0) o.finsh_time else o.delivery_time
            helper_rate = if (o.price > 0) "${Math.round(o.collect_price / o.price * 100)}" else "0"
        }
    }
}
