// Stand-in for the app's backend (stubs/): login, SMS codes, registration and certification, member data, notices, join form, pages' posts.
package stubs.server

import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random

fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private val PHONE = Regex("^1\\d{10}$")
private val SMS_TYPES = setOf("301", "302", "303", "402") // register, reset password, bind card, join form

/** Checks and uses up the code last sent to this phone for this purpose. */
fun Call.checkCode(phone: String, type: String, code: String) {
    val sent = st.sms["$phone|$type"]
    if (sent == null || code.isEmpty() || sent.code != code) fail("验证码错误")
    if (now() - sent.time > 600) fail("验证码已过期，请重新获取")
    st.sms.remove("$phone|$type")
}

private fun login(r: Rider, uuid: String?): Map<String, Any?> {
    r.key = UUID.randomUUID().toString().replace("-", ""); r.uuid = uuid
    return mapOf("enable" to r.enable, "key" to r.key, "userid" to r.id, "lm_id" to r.lm_id, "username" to r.name.ifEmpty { r.phone })
}

private fun Call.rider(phone: String) = st.riders.find { it.phone == phone }

private fun visible(n: Notice, r: Rider): Boolean {
    val t = now()
    return (n.agent_id == 0 || n.agent_id == r.agent_id) && n.start_time <= t && (n.end_time == 0L || n.end_time >= t)
}

private fun noticeJson(n: Notice) = mapOf("agent_id" to n.agent_id, "check_status" to 1, "content" to n.content,
    "create_time" to n.create_time, "end_time" to n.end_time, "id" to n.id, "is_revoke" to 0, "refuse_reason" to "",
    "show_type" to n.show_type, "start_time" to n.start_time, "target" to n.target, "title" to n.title, "text" to n.text)

private fun Call.notices(showType: Int): Map<String, Any> {
    val r = rider()
    val list = st.notices.filter { it.show_type == showType && visible(it, r) }.sortedByDescending { it.start_time }.map(::noticeJson)
    return mapOf("count" to list.size, "list" to list)
}

private fun leaves(a: List<Area>?): List<Area> = a.orEmpty().flatMap { if (it.children.isNullOrEmpty()) listOf(it) else leaves(it.children) }

fun accountRoutes(): Map<String, Handler> = mapOf(
    "/v1/resources/host" to handler {
        val c = st.config
        mapOf("host" to base, "amapkey" to c.amapkey, "lbs" to c.lbs, "line" to c.line, "ttl" to c.ttl, "ttlb" to c.ttlb)
    },
    "/v1/index/version" to handler {
        val v = st.versions.maxByOrNull { it.build } ?: fail("暂无版本信息")
        mapOf("build" to v.build, "version" to v.version, "content" to v.content, "is_forced" to v.is_forced,
            "link" to if (v.link.startsWith("/")) base + v.link else v.link)
    },
    "/v1/login" to handler {
        val r = rider(need("username", "手机号")) ?: fail("该手机号未注册")
        if (!r.password.equals(need("password", "密码"), ignoreCase = true)) fail("密码错误")
        Ok("登录成功", login(r, uuid))
    },
    "/v1/login/sendcode" to handler {
        val phone = need("mobile", "手机号")
        val type = str("sms_type")
        if (!PHONE.matches(phone)) fail("手机号格式不正确")
        if (type !in SMS_TYPES) fail("短信类型不正确")
        if (type == "301" && rider(phone) != null) fail("该手机号已注册")
        if (type == "302" && rider(phone) == null) fail("该手机号未注册")
        st.sms["$phone|$type"]?.let { if (now() - it.time < 60) fail("验证码已发送，请${60 - (now() - it.time)}秒后再试") }
        val code = "%06d".format(Random.nextInt(1000000))
        st.sms["$phone|$type"] = SmsCode(code, now())
        // No SMS goes out here: the six-digit code is only printed to this process's standard
        // output, although the answer still tells the app the code was sent. An SMS gateway would
        // instead deliver the text to the phone itself.
        println("stubs/server SMS to $phone [type $type]: 您的验证码是$code，10分钟内有效")
        Ok("验证码已发送")
    },
    "/v1/login/register" to handler {
        val phone = need("phone", "手机号")
        if (!PHONE.matches(phone)) fail("手机号格式不正确")
        val pwd = need("password", "密码")
        if (pwd != str("password1")) fail("两次输入的密码不一致")
        val city = st.cities.find { it.code == str("city_code") } ?: fail("请选择城市")
        if (city.agent_id == null) fail("该区域未开通")
        if (str("lm_id") != city.agent_id) fail("城市与区域代理不符")
        if (rider(phone) != null) fail("该手机号已注册")
        checkCode(phone, "301", str("code"))
        val r = Rider().apply {
            id = st.nextId(); this.phone = phone; password = pwd; agent_id = city.agent_id!!.toInt(); lm_id = city.agent_id!!
            area_code = city.code; create_time = now()
        }
        st.riders += r
        Ok("注册成功", login(r, uuid))
    },
    "/v1/login/getpwd" to handler {
        val phone = need("phone", "手机号")
        val r = rider(phone) ?: fail("该手机号未注册")
        val pwd = need("password", "新密码")
        checkCode(phone, "302", str("code"))
        r.password = pwd
        Ok("密码修改成功")
    },
    "/v1/login/loginOut" to handler {
        st.riders.find { key != null && it.key == key }?.let { it.key = null; it.work = 0 }
        Ok("已退出登录")
    },
    "/v1/work/check" to handler {
        val r = rider()
        mapOf("id" to r.id.toString(), "name" to r.name, "phone" to r.phone, "work" to (r.work == 1))
    },
    "/v1/work/on" to handler {
        val r = rider()
        when (int("status", -1)) {
            1 -> {
                if (r.enable != 1) fail("您还未完成认证，不能开工")
                if (r.ischeck == 3) fail("账号注销中，不能开工")
                r.work = 1; Ok("开工成功")
            }
            0 -> { r.work = 0; Ok("收工成功") }
            else -> fail("状态不正确")
        }
    },
    "/v1/city" to handler { mapOf("count" to st.cities.size, "list" to st.cities.sortedBy { it.letter }) },
    "/v1/bs/bscheck" to handler {
        val r = rider()
        fun bought(kind: String) = st.equipment.filter { it.kind == kind }.sumOf { r.bought[it.id.toString()] ?: 0 }
        mapOf("agent_id" to r.agent_id, "apply_time" to (r.idcard["apply_time"] ?: ""), "box" to bought("box"),
            "clothes" to bought("clothes"), "create_time" to day(r.create_time).toString(), "id" to r.id, "insure" to bought("insure"),
            "ks_id" to (if (r.exam == 2) r.id else 0), "raincoat" to bought("raincoat"), "reason" to r.reason, "scene" to r.scene,
            "status" to r.cert_status, "train_id" to r.train_id, "update_time" to day(now()).toString(), "exam" to r.exam, "enable" to r.enable)
    },
    "/v1/bs/auth" to handler {
        val r = rider()
        if (str("post") != "1") return@handler mapOf("auth" to r.cert_status, "icon" to r.icon, "id" to r.id,
            "idcard_back" to (r.idcard["idcard_back"] ?: ""), "idcard_code" to (r.idcard["idcard_code"] ?: ""),
            "idcard_font" to (r.idcard["idcard_font"] ?: ""), "name" to r.name)
        if (r.cert_status == 1) fail("资料审核中，请勿重复提交")
        if (r.cert_status == 2) fail("身份认证已通过")
        val code = need("idcard_code", "身份证号").uppercase()
        if (!Regex("^\\d{17}[\\dX]$").matches(code)) fail("身份证号码不正确")
        if (st.riders.any { it.id != r.id && it.idcard["idcard_code"] == code }) fail("该身份证已被注册")
        val name = need("name", "姓名")
        val parts = listOf("idcard_font", "idcard_back", "icon")
        if (parts.any { files[it]?.bytes?.isNotEmpty() != true }) fail("请上传身份证正反面和本人照片")
        r.idcard.clear()
        listOf("birthday", "sign", "address", "sex", "nation", "valid").forEach { r.idcard[it] = str(it) }
        r.idcard["idcard_code"] = code; r.idcard["apply_time"] = day(now()).toString()
        parts.forEach { st.uploads["auth/${r.id}/$it.jpg"] = files[it]!!.bytes; r.idcard[it] = "$base/files/auth/${r.id}/$it.jpg" }
        r.name = name; r.icon = r.idcard["icon"]!!; r.cert_status = 1; r.reason = ""
        Ok("提交成功，请等待审核")
    },
    "/v1/bs/Subscribe" to handler {
        val r = rider()
        val mine = st.sessions.filter { it.agent_id == r.agent_id }
        if (str("post") != "1") {
            val list = mine.sortedBy { if (it.id == r.train_id) 0 else 1 }.map { s ->
                mapOf("adcode" to s.adcode, "address" to s.address, "agent_id" to s.agent_id, "amount" to s.booked.size,
                    "contact_name" to s.contact_name, "contact_phone" to s.contact_phone, "date" to s.date, "time" to s.time,
                    "id" to s.id, "label" to s.label, "limit" to s.limit, "uid" to (if (r.id in s.booked) r.id.toString() else null),
                    "create_time" to null, "update_time" to null,
                    "equipment" to st.equipment.filter { it.id in s.equipment }.map { e ->
                        mapOf("buy" to e.buy, "equip_id" to e.id, "id" to e.id, "image" to base + e.image, "img" to base + e.image, "name" to e.name,
                            "num" to e.buy, "price" to e.price, "stock" to e.stock)
                    })
            }
            return@handler mapOf("list" to list)
        }
        if (r.cert_status != 1 && r.cert_status != 2) fail("请先提交身份认证")
        if (r.train_id != 0) fail("您已预约过培训")
        val s = mine.find { it.id == int("train_id") } ?: fail("培训场次不存在")
        if (s.booked.size >= s.limit) fail("该场次已约满，请选择其他场次")
        val wanted = try {
            JsonParser.parseString(str("buy").ifEmpty { "[]" }).asJsonArray.map { it.asJsonObject }
                .associate { ((it.get("equip_id") ?: it.get("id"))?.asInt ?: 0) to (it.get("num")?.asInt ?: 0) }
        } catch (e: Exception) { fail("装备信息不正确") }
        st.equipment.filter { it.id in s.equipment }.forEach { e ->
            val n = wanted[e.id] ?: 0
            if (e.buy == 1 && n < 1) fail("${e.name}为必购装备")
            if (n > e.stock) fail("${e.name}库存不足")
        }
        val phone = str("phone")
        if (phone.isNotEmpty() && !PHONE.matches(phone)) fail("紧急联系人电话不正确")
        st.equipment.forEach { e -> wanted[e.id]?.takeIf { it > 0 && e.id in s.equipment }?.let { e.stock -= it; r.bought[e.id.toString()] = it } }
        if (str("contact").isNotEmpty()) { r.contact_name = str("contact"); r.contact_phone = phone }
        s.booked += r.id; r.train_id = s.id
        Ok("预约成功")
    },
    "/v1/member" to handler {
        val r = rider()
        val t = day(now())
        val mine = st.orders.filter { it.rider == r.id }
        val done = mine.filter { it.order_state in State.FINISHED }
        val points = pointsOf(st, r)
        val lv = st.levels.filter { it.min_point <= points }.maxByOrNull { it.min_point } ?: Level()
        val next = st.levels.filter { it.min_point > points }.minByOrNull { it.min_point } ?: lv
        fun income(d: java.time.LocalDate) = money(st.records.filter { it.rider == r.id && it.inout_type in INCOME && day(it.create_time) == d }.sumOf { it.amount })
        mapOf("agent_id" to r.agent_id, "area_code" to (r.area_code.toIntOrNull() ?: 0), "dan" to done.size, "icon" to r.icon,
            "id" to r.id, "lv" to lv.lv, "lv_name" to lv.name, "min_point" to lv.min_point, "next_point" to next.min_point,
            "money_deposit" to r.deposit, "money_yday_income" to income(t.minusDays(1)),
            "money_month_income" to money(st.records.filter { it.rider == r.id && it.inout_type in INCOME && day(it.create_time).withDayOfMonth(1) == t.withDayOfMonth(1) }.sumOf { it.amount }),
            "name" to r.name, "order_month_finish" to done.count { day(it.finsh_time).withDayOfMonth(1) == t.withDayOfMonth(1) },
            "order_today_cancel" to mine.count { it.order_state in State.CANCELLED && day(it.cancel_time) == t },
            "order_today_finish" to done.count { day(it.finsh_time) == t }, "phone" to r.phone, "point" to points.toString(),
            "skill" to st.skills.filter { it.id in r.skills }.joinToString("、") { it.name }, "work" to r.work, "ischeck" to r.ischeck)
    },
    "/v1/member/onlines" to handler {
        val r = rider()
        val session = "${str("uu_id")}/${str("id")}/${str("startTime")}"
        val seconds = str("duration").toLongOrNull() ?: fail("在线时长不正确")
        r.online[session] = maxOf(r.online[session] ?: 0L, seconds)
        mapOf("online" to r.onlineSeconds)
    },
    "/v1/member/upush" to handler { rider().device_token = need("device_token", "device_token"); Ok("success") },
    "/v1/member/Zx" to handler {
        val r = rider()
        when (int("status", -1)) {
            3 -> { r.ischeck = 3; r.work = 0; Ok("已申请注销，7天内可撤销") }
            0 -> { if (r.ischeck != 3) fail("账号未申请注销"); r.ischeck = 0; Ok("已撤销注销") }
            else -> fail("状态不正确")
        }
    },
    "/v1/ad/info" to handler {
        val r = rider()
        val c = st.config
        mapOf("image" to base + c.home_ad_image, "is_show" to (r.lm_id == "1" && c.home_ad_image.isNotEmpty()),
            "link" to base + c.home_ad_link, "status" to 1, "title" to c.ad_title)
    },
    "/v1/ad/start" to handler { mapOf("image" to base + st.config.ad_image, "link" to base + st.config.ad_link) },
    "/v1/pointLog/index" to handler {
        val r = rider()
        var total = r.base_point
        val logs = st.points.filter { it.rider == r.id }.sortedBy { it.create_time }.map { p ->
            total += p.point
            mapOf("after" to total, "create_date" to day(p.create_time).toString(), "create_time" to p.create_time, "id" to p.id,
                "inout_type" to (if (p.point >= 0) 1 else 2), "point" to Math.abs(p.point), "remark" to p.remark, "user_id" to r.id)
        }.reversed()
        paged(logs, int("page", 1), int("size", 15))
    },
    "/v1/skill/init" to handler {
        val r = rider()
        mapOf("dan" to st.orders.count { it.rider == r.id && it.order_state in State.FINISHED },
            "skill" to st.skills.map { mapOf("id" to it.id, "name" to it.name, "status" to if (it.id in r.skills) 1 else 0) })
    },
    "/v1/contacts/index" to handler {
        val r = rider()
        mapOf("id" to r.id, "import_name" to r.contact_name, "import_phone" to r.contact_phone, "name" to r.name)
    },
    "/v1/contacts/edit" to handler {
        val r = rider()
        val name = need("import_name", "联系人姓名")
        val phone = need("import_phone", "联系人电话")
        if (!PHONE.matches(phone)) fail("联系人电话不正确")
        if (phone == r.phone) fail("紧急联系人不能是本人")
        r.contact_name = name; r.contact_phone = phone
        Ok("保存成功")
    },
    "/v1/notice/getnotice" to handler { notices(1) },
    "/v1/notice/getweather" to handler { notices(2) },
    "/v1/notice/getnoticeplay" to handler { notices(3) },
    "/v1/notice/getnoticelist" to handler {
        val r = rider()
        paged(st.notices.filter { visible(it, r) }.sortedByDescending { it.start_time }, int("page", 1), int("size", 10)) { noticeJson(it) }
    },
    "/v1/notice/getnoticedetail" to handler {
        val r = rider()
        val n = st.notices.find { it.id == str("id") && visible(it, r) } ?: fail("公告不存在")
        noticeJson(n) + mapOf("id" to (n.id.toIntOrNull() ?: 0), "source" to n.source)
    },
    "/v1/notice/getmsg" to handler {
        val r = rider()
        paged(st.messages.filter { it.rider == r.id }.sortedByDescending { it.create_time }, int("page", 1), int("size", 10)) { m ->
            mapOf("action" to m.action, "content" to m.content, "create_time" to m.create_time, "message" to m.message,
                "title" to m.title, "type" to m.type, "data" to m.data, "msg_code" to m.msg_code, "received" to m.received)
        }
    },
    "/v1/notice/received" to handler {
        val r = rider()
        val code = need("msg_code", "msg_code")
        st.acks += code
        st.messages.find { it.msg_code == code && it.rider == r.id }?.received = true
        Ok("success")
    },
    "/helpers/area/drop_lists" to handler { mapOf("list" to st.areas) },
    "/helpers/league/input_amount" to handler { mapOf("input_amount" to st.input_amounts) },
    "/helpers/league/create" to handler {
        val name = need("name", "姓名")
        val adcode = need("adcode", "区域")
        if (leaves(st.areas).none { it.value == adcode }) fail("请选择区/县")
        val phone = need("mobile", "手机号")
        if (!PHONE.matches(phone)) fail("手机号格式不正确")
        val email = need("email", "邮箱")
        if (!Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matches(email)) fail("邮箱格式不正确")
        if (str("input_amount") !in st.input_amounts) fail("请选择投入金额")
        if (st.joins.any { it["mobile"] == phone }) fail("该手机号已提交过申请")
        checkCode(phone, "402", str("captcha"))
        st.joins += mapOf("name" to name, "adcode" to adcode, "mobile" to phone, "email" to email,
            "input_amount" to str("input_amount"), "terminal" to str("terminal"))
        Ok("提交成功，我们会尽快与您联系")
    },
    // What the exam and complaint pages post; they name the rider with the key that device.getToken() gives them.
    "/wadt/submit" to handler {
        val r = rider()
        if (r.train_id == 0 || r.scene == 0) fail("请先完成培训")
        if (r.exam == 2) fail("您已通过考试")
        val answers = str("answers").split(',').map { it.trim() }
        val right = st.config.exam_answers.filterIndexed { i, a -> answers.getOrNull(i) == a }.size
        if (right < st.config.exam_answers.size) fail("答对${right}/${st.config.exam_answers.size}题，请重新作答")
        r.exam = 2
        Ok("考试通过")
    },
    "/helper/complain/submit" to handler {
        val r = rider()
        st.complaints += mapOf("rider" to r.id.toString(), "content" to need("content", "投诉内容"), "order_code" to str("order_code"))
        Ok("提交成功")
    },
)
