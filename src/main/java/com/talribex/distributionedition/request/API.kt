/*
 * Exposes the app's backend endpoints as suspend functions on a single object. Almost every method
 * switches to the main dispatcher and hands handleRequestSync a relative path, a showLoadingBar
 * flag and an optional form body, so the type argument alone picks the payload bean to decode. The
 * url-taking overloads of getNoticeDialog and getNoticeDetail work differently: they post straight
 * through Fuel on the IO dispatcher, add the last tracked coordinates to the body and decode with
 * gson. uploadIDCard sends a multipart form on the caller's own dispatcher. submitDeviceToken
 * waits until UserHolder holds a non-empty key before it posts.
 */
package com.talribex.distributionedition.request

import android.os.Build
import app.location.LocationTracker
import app.util.currentActivity
import com.amap.api.maps.model.LatLng
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.httpPost

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.coroutines.awaitObjectResponseResult
import com.github.kittinunf.fuel.httpUpload
import com.talribex.distributionedition.bean.AdBean
import com.talribex.distributionedition.bean.AdHomePageBean
import com.talribex.distributionedition.bean.BankBean
import com.talribex.distributionedition.bean.BindCardStepOneBean
import com.talribex.distributionedition.bean.BindCardStepTwoBean
import com.talribex.distributionedition.bean.CertStatusBean
import com.talribex.distributionedition.bean.CityBean
import com.talribex.distributionedition.bean.CustomerBean
import com.talribex.distributionedition.bean.EmergencyContactBean
import com.talribex.distributionedition.bean.InputMoneyBean
import com.talribex.distributionedition.bean.JoinAdderssBean
import com.talribex.distributionedition.bean.LoginBean
import com.talribex.distributionedition.bean.MessageBean
import com.talribex.distributionedition.bean.NoticeBean
import com.talribex.distributionedition.bean.NoticeDetailBean
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.OrderConfigBean
import com.talribex.distributionedition.bean.OrderCountBean
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.bean.OrderPayBean
import com.talribex.distributionedition.bean.OrderPayPremiumBean
import com.talribex.distributionedition.bean.QiNiuBean
import com.talribex.distributionedition.bean.RatingRecordBean
import com.talribex.distributionedition.bean.RegisterProcessBean
import com.talribex.distributionedition.bean.SkillBean
import com.talribex.distributionedition.bean.StatisticsBean
import com.talribex.distributionedition.bean.StatisticsListBean
import com.talribex.distributionedition.bean.SubscribeBean
import com.talribex.distributionedition.bean.TransactionBean
import com.talribex.distributionedition.bean.TransactionDetailBean
import com.talribex.distributionedition.bean.UserInfoBean
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.bean.WalletBean
import com.talribex.distributionedition.bean.WithdrawBean
import com.talribex.distributionedition.bean.WithdrawInitBean
import com.talribex.distributionedition.bean.WorkerBean
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.entity.Statistics

import user.UserHolder

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import app.util.getCurrentActivity

import app.util2.Md5Util

/**
 * 对外提供的接口
 *
 * 返回值为ResponseBean<T>
 */
object API {

    /**
     * Posts the given parameters to the caller-supplied url on the IO dispatcher and returns
     * Fuel's raw request, response and result triple. The triple skips handleResult, so callers
     * unpack the Result themselves. It shares its name with the no-url overload further down; the
     * two are told apart only by their parameter lists.
     */
    suspend fun getNoticeDialog(
        data: HashMap<String, Any?>?,
        url: String
    ) = withContext(Dispatchers.IO) {
        // A non-null data argument is used as is, not copied, so the lat and lng keys added below
        // remain in the caller's map after the call; a null argument gets a fresh empty map.
        val map = data ?: HashMap()
        // Starts from the tracker's last fix, which can be present even when the tracker reports
        // no current location.
        var location: LatLng? = LocationTracker.lastLocation
        // If lastLocation is set but hasLocation is false, location becomes null and the let block
        // below is skipped, so the body carries only the caller's keys.
        if (location != null && !LocationTracker.hasLocation) location = null
        location?.let {
            // Coordinates go in as Double values under lat and lng, replacing any entries of those
            // names the caller already put in the map.
            map["lat"] = it.latitude
            map["lng"] = it.longitude
        }
        // map.toList() turns the entries into Fuel form parameters for the POST;
        // awaitResponseResult suspends until the call completes and hands the body to the
        // deserializer below.
        url.httpPost(map.toList())
            .awaitResponseResult(object : ResponseDeserializable<ResponseBean<NoticeBean>> {
                // Decodes the whole body as UTF-8 text into a ResponseBean whose payload is
                // NoticeBean. ParameterizedTypeImpl carries the generic argument that type erasure
                // would otherwise drop from ResponseBean.
                override fun deserialize(response: Response): ResponseBean<NoticeBean> {
                    return gson.fromJson(
                        String(response.data, Charsets.UTF_8),
                        ParameterizedTypeImpl(NoticeBean::class.java)
                    )
                }
            })
    }

    /**
     * Performs the same location-aware post as the url overload of getNoticeDialog, but decodes
     * NoticeDetailBean and can show a loading dialog. The triple then goes through handleResult,
     * so this returns the nullable ResponseBean that handleResult produces rather than the raw
     * triple.
     */
    suspend fun getNoticeDetail(
        showLoadingBar: Boolean,
        hint: String,
        data: HashMap<String, Any?>?,
        url: String
    ): ResponseBean<NoticeDetailBean>? {
        // The dialog is opened on the calling coroutine's dispatcher, before the switch to IO, and
        // it receives the hint text exactly as passed in.
        if (showLoadingBar) currentActivity?.showLoadingDialog(hint)
        // The try covers only the IO block, so the finally below always runs before handleResult
        // is reached.
        val triple = try { withContext(Dispatchers.IO) {
            // As in the other overload, a non-null data map is mutated in place and keeps the
            // added coordinates afterwards.
            val map = data ?: HashMap()
            var location: LatLng? = LocationTracker.lastLocation
            // Coordinates are dropped when the tracker reports no location, even though a last fix
            // object still exists.
            if (location != null && !LocationTracker.hasLocation) location = null
            location?.let {
                map["lat"] = it.latitude
                map["lng"] = it.longitude
            }
            // Posts the map entries as form parameters and suspends until Fuel finishes the
            // request.
            url.httpPost(map.toList())
                .awaitResponseResult(object : ResponseDeserializable<ResponseBean<NoticeDetailBean>> {
                    // Uses the same gson decoding as getNoticeDialog, but with NoticeDetailBean as
                    // the payload type.
                    override fun deserialize(response: Response): ResponseBean<NoticeDetailBean> {
                        return gson.fromJson(
                            String(response.data, Charsets.UTF_8),
                            ParameterizedTypeImpl(NoticeDetailBean::class.java)
                        )
                    }
                })
        } } finally {
            // Dismissed only when it was shown, once the IO block has returned, thrown or been cancelled.
            if (showLoadingBar) currentActivity?.dismissLoadingDialog()
        }
        // When the IO block throws, this line is never reached: the exception propagates once the
        // dialog has been dismissed.
        return handleResult(triple)
    }


    /**
     * 远程获取服务域名
     */
    suspend fun initResourcesConfig() = withContext(Dispatchers.Main) {
        // The loading bar is always off and no body is sent; ResourcesConfigBean selects how
        // handleRequestSync decodes the payload.
        handleRequestSync<ResourcesConfigBean>(
            false, url = "/v1/resources/host"
        )
    }

    /**
     * 登录
     */
    suspend fun login(phone: String, pwd: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // The typed password is never sent as is: it goes through Md5Util.md5Hex first. The
            // phone number is sent under the username key.
            handleRequestSync<LoginBean>(
                showLoadingBar, url = "/v1/login", bodyMap = hashMapOf(
                    "username" to phone,
                    "password" to Md5Util.md5Hex(pwd)
                )
            )
        }

    /**
     * 获取验证码
     */
    suspend fun sendSmsCode(mobile: String, smsType: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Any as the type argument means no specific payload bean is requested; smsType is
            // forwarded unchanged under sms_type.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/login/sendcode", bodyMap = hashMapOf(
                    "mobile" to mobile,
                    "sms_type" to smsType
                )
            )
        }

    /**
     * 注册
     */
    suspend fun register(
        phone: String, pwd: String,
        sms: String, agentId: String, cityCode: String, showLoadingBar: Boolean
    ) = withContext(Dispatchers.Main) {
        // The phone number fills both username and phone, and the same md5Hex digest fills
        // password and password1, so the two password fields always match. agentId is sent under
        // lm_id.
        handleRequestSync<LoginBean>(
            showLoadingBar, url = "/v1/login/register", bodyMap = hashMapOf(
                "username" to phone,
                "phone" to phone,
                "password" to Md5Util.md5Hex(pwd),
                "password1" to Md5Util.md5Hex(pwd),
                "code" to sms,
                "lm_id" to agentId,
                "city_code" to cityCode
            )
        )
    }

    /**
     * 忘记(重置)密码
     */
    suspend fun updatePassword(phone: String, pwd: String, sms: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends the digest of the new password together with the SMS code, keyed by phone
            // only; no username key is included here, unlike login.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/login/getpwd", bodyMap = hashMapOf(
                    "phone" to phone,
                    "password" to Md5Util.md5Hex(pwd),
                    "code" to sms
                )
            )
        }

    /**
     * 获取个人中心数据
     */
    suspend fun userCenter(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body, only the path; UserInfoBean is the decoded payload type.
            handleRequestSync<UserInfoBean>(showLoadingBar, url = "/v1/member")
        }

    /**
     * 获取钱包信息
     */
    suspend fun getWalletInfo(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Wallet data comes from /v1/member/center, a different path from the /v1/member call
            // that userCenter makes.
            handleRequestSync<WalletBean>(showLoadingBar, url = "/v1/member/center")
        }

    /**
     * 个人账单记录
     */
    suspend fun getTransactionList(
        pages: Int,
        pageSize: Int,
        type: Int,
        date: String?,
        showLoadingBar: Boolean
    ) =
        withContext(Dispatchers.Main) {
            // The map is typed explicitly as <String, Any> so that the String date can be added
            // beside the Int values; a map inferred from the Ints alone would not accept it.
            handleRequestSync<TransactionBean>(
                showLoadingBar, url = "/v1/logger/index", bodyMap =
                hashMapOf<String, Any>(
                    "type" to type,
                    "page" to pages,
                    "size" to pageSize
                ).also {
                    // date is added only when non-null, so date = null gives a body of just type,
                    // page and size. An empty string is not filtered and is still sent.
                    date?.let { date ->
                        it["date"] = date
                    }
                }
            )
        }

    /**
     * 获取流水详情
     */
    suspend fun getTransactionDetail(recordId: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // recordId goes under record_id and is the only body field.
            handleRequestSync<TransactionDetailBean>(
                showLoadingBar, url = "/v1/logger/detail", bodyMap = hashMapOf(
                    "record_id" to recordId
                )
            )
        }

    /**
     * 消息列表
     */
    suspend fun getMessageList(page: Int, size: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // page and size are forwarded unchecked, so a zero or negative value reaches the
            // server unchanged.
            handleRequestSync<MessageBean>(
                showLoadingBar, url = "/v1/notice/getmsg", bodyMap = hashMapOf(
                    "page" to page,
                    "size" to size
                )
            )
        }

    /**
     * 获取关于我们电话
     */
    suspend fun getCustomerPhone(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; CustomerBean is the decoded payload type.
            handleRequestSync<CustomerBean>(showLoadingBar, url = "/v1/index/servicePhone")
        }

    /**
     * 注册资格审查
     */
    suspend fun getRegisterProcess(showLoadingBar: Boolean) = withContext(Dispatchers.Main) {
        // Sends no body; RegisterProcessBean is the decoded payload type.
        handleRequestSync<RegisterProcessBean>(showLoadingBar, url = "/v1/bs/bscheck")
    }

    /**
     * 注册认证
     */
    suspend fun getCertStatus(showLoadingBar: Boolean) = withContext(Dispatchers.Main) {
        // Uses the same /v1/bs/auth path as the multipart upload in uploadIDCard, but sends no
        // body and decodes CertStatusBean.
        handleRequestSync<CertStatusBean>(showLoadingBar, url = "/v1/bs/auth")
    }

    /**
     * 获取订购列表
     */
    suspend fun getSubscribeList(showLoadingBar: Boolean) = withContext(Dispatchers.Main) {
        // Uses the same path as submitSubscribe; this call sends no body, while submitSubscribe
        // adds post = 1 and the purchase fields.
        handleRequestSync<SubscribeBean>(showLoadingBar, url = "/v1/bs/Subscribe")
    }

    /**
     * 职业列表
     */
    suspend fun skillInit(showLoadingBar: Boolean) = withContext(Dispatchers.Main) {
        // Sends no body; SkillBean is the decoded payload type.
        handleRequestSync<SkillBean>(showLoadingBar, url = "/v1/skill/init")
    }

    /**
     * 提交审核(或重新提交)
     */
    suspend fun uploadIDCard(
        idcard_code: String, name: String, birthday: String,
        sign: String, address: String, sex: String, nation: String, valid: String,
        idcard_font: File, idcard_back: File, icon: File, status: Int,
        showLoadingBar: Boolean
    ) = run {
        // Unlike most calls here, this one does not switch dispatchers: run executes on whatever
        // dispatcher the caller is on, so both the dialog and the upload await start there.
        if (showLoadingBar) {
            // Reaches the activity through getCurrentActivity() rather than the currentActivity
            // property, and calls showLoadingDialog with no hint.
            getCurrentActivity()?.showLoadingDialog()
        }
        // Builds one multipart request with nine text parts taken from the arguments, a fixed post
        // part of "1", and three file parts whose upload names are fixed .jpg names whatever the
        // source files are called. status is sent as its decimal text, so 2 becomes "2".
        val triple = "/v1/bs/auth".httpUpload()
            .add(InlineDataPart(idcard_code, "idcard_code"))    // 身份证号
            .add(InlineDataPart(name, "name"))                  // 名字
            .add(InlineDataPart(birthday, "birthday"))          // 出生时间
            .add(InlineDataPart(sign, "sign"))                  // 签发机关
            .add(InlineDataPart(address, "address"))            // 户籍
            .add(InlineDataPart(sex, "sex"))                    // 性别
            .add(InlineDataPart(nation, "nation"))              // 民族
            .add(InlineDataPart(valid, "valid"))                // 有效期
            .add(InlineDataPart("$status", "status"))           // 申请状态
            .add(InlineDataPart("1", "post"))
            .add(FileDataPart(idcard_font, "idcard_font", "idcard_font.jpg"))           // 身份证正面
            .add(FileDataPart(idcard_back, "idcard_back", "idcard_back.jpg"))           // 身份证反面
            .add(FileDataPart(icon, "icon", "icon.jpg"))                   // 头像
            .awaitObjectResponseResult(GsonDeserializer.builder<Any>())
        // Dismissal happens only after awaitObjectResponseResult has returned a triple.
        if (showLoadingBar) {
            getCurrentActivity()?.dismissLoadingDialog()
        }
        // The labelled return makes handleResult's value the value of run, and therefore of the
        // whole function.
        return@run handleResult(triple)
    }

    /**
     * 保存订阅信息
     */
    suspend fun submitSubscribe(
        train_id: Int, equip: ArrayList<SubscribeBean.Item.Equipment>,
        contact: Map<String, String>, showLoadingBar: Boolean
    ) = withContext(Dispatchers.Main) {
        // The equipment list is serialized by gson into a single JSON string under buy, and post
        // is fixed to 1 beside train_id.
        handleRequestSync<Any>(showLoadingBar, url = "/v1/bs/Subscribe", bodyMap = hashMapOf<String, Any>(
            "train_id" to train_id,
            "post" to 1,
            "buy" to gson.toJson(equip)
        ).also {
            // putAll runs after the fixed keys, so a contact entry named train_id, post or buy
            // would replace that field; every other contact key is added as given.
            it.putAll(contact)
        })
    }

    /**
     * 月统计列表
     */
    suspend fun getStatisticsMonth(page: Int, size: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Shares /v1/member/dataBoard with getStatisticsDay. The type value "month" selects
            // the paged monthly view, decoded as StatisticsListBean.
            handleRequestSync<StatisticsListBean>(
                showLoadingBar,
                url = "/v1/member/dataBoard",
                bodyMap = hashMapOf(
                    "type" to "month",
                    "page" to page,
                    "size" to size
                )
            )
        }

    /**
     * 日统计
     */
    suspend fun getStatisticsDay(date: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // The "daily" variant of the same path sends a date instead of paging and decodes a
            // single StatisticsBean.
            handleRequestSync<StatisticsBean>(
                showLoadingBar,
                url = "/v1/member/dataBoard",
                bodyMap = hashMapOf(
                    "type" to "daily",
                    "date" to date
                )
            )
        }

    /**
     * 城市列表
     */
    suspend fun getCityList(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; CityBean is the decoded payload type.
            handleRequestSync<CityBean>(
                showLoadingBar,
                url = "/v1/city"
            )
        }

    /**
     * 绑定银行卡：第一步
     */
    suspend fun bindBankCardStepOne(name: String, bankCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // First of three card-binding calls; only the holder name and bankCode are sent, under
            // name and bankcode.
            handleRequestSync<BindCardStepOneBean>(
                showLoadingBar,
                url = "/v1/bank/banksetp1",
                bodyMap = hashMapOf(
                    "name" to name,
                    "bankcode" to bankCode
                )
            )
        }

    /**
     * 绑定银行卡：第二步
     */
    suspend fun bindBankCardStepTwo(
        name: String, bankCode: String, bankName: String,
        bankImg: String, idcard: String, phone: String, showLoadingBar: Boolean
    ) =
        withContext(Dispatchers.Main) {
            // Step two repeats name and bankcode from step one and adds bank name, image, ID
            // number and phone. Nothing here links the steps, so callers must pass values that
            // match the earlier step.
            handleRequestSync<BindCardStepTwoBean>(
                showLoadingBar,
                url = "/v1/bank/banksetp2",
                bodyMap = hashMapOf(
                    "name" to name,
                    "bankcode" to bankCode,
                    "bankname" to bankName,
                    "bankimg" to bankImg,
                    "idcard" to idcard,
                    "phone" to phone
                )
            )
        }

    /**
     * 绑定银行卡：第三步(银行)
     */
    suspend fun bindBankCardStepThree(
        bankCode: String, phone: String, code: String, showLoadingBar: Boolean
    ) =
        withContext(Dispatchers.Main) {
            // Step three sends bankcode and phone again together with the received code, and
            // requests no payload bean.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/bank/banksetp3",
                bodyMap = hashMapOf(
                    "bankcode" to bankCode,
                    "phone" to phone,
                    "code" to code
                )
            )
        }

    /**
     * 获取银行卡列表
     */
    suspend fun getBank(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; BankBean is the decoded payload type.
            handleRequestSync<BankBean>(
                showLoadingBar,
                url = "/v1/bank/mybank"
            )
        }

    /**
     * 获取提现初始化数据
     */
    suspend fun withdrawInit(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; WithdrawInitBean is the decoded payload type.
            handleRequestSync<WithdrawInitBean>(
                showLoadingBar,
                url = "/v1/withdraw/init"
            )
        }

    /**
     * 提交提现申请
     */
    suspend fun withdrawApply(bankId: String, money: Double, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // money goes in as a Double with no rounding or formatting applied here, next to the
            // chosen bankId under bank_id.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/withdraw/apply",
                bodyMap = hashMapOf(
                    "bank_id" to bankId,
                    "money" to money
                )
            )
        }

    /**
     * 删除银行卡
     */
    suspend fun delBank(id: String, bankCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Deletion sends both the record id and bankcode, so callers need both values from the
            // card being removed.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/bank/delbank",
                bodyMap = hashMapOf(
                    "id" to id,
                    "bankcode" to bankCode
                )
            )
        }

    /**
     * 提现列表
     */
    suspend fun getWithdrawList(type: Int, page: Int, pageSize: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // type, page and pageSize are forwarded unchanged; pageSize is sent under size.
            handleRequestSync<WithdrawBean>(
                showLoadingBar,
                url = "/v1/withdraw/index",
                bodyMap = hashMapOf(
                    "type" to type,
                    "page" to page,
                    "size" to pageSize
                )
            )
        }

    /**
     * 提现详情
     */
    suspend fun getWithdrawDetail(recordId: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Reuses TransactionDetailBean for withdrawal detail, so that one bean type has to
            // decode both the logger and withdraw detail responses.
            handleRequestSync<TransactionDetailBean>(
                showLoadingBar,
                url = "/v1/withdraw/detail",
                bodyMap = hashMapOf(
                    "record_id" to recordId
                )
            )
        }

    /**
     * 应急联系人
     */
    suspend fun getEmergencyContactInfo(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; EmergencyContactBean is the decoded payload type.
            handleRequestSync<EmergencyContactBean>(
                showLoadingBar,
                url = "/v1/contacts/index"
            )
        }

    /**
     * 编辑应急联系人
     */
    suspend fun modifyEmergencyContact(name: String, phone: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // The contact's name and phone are sent under import_name and import_phone, not name
            // and phone.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/contacts/edit",
                bodyMap = hashMapOf(
                    "import_name" to name,
                    "import_phone" to phone
                )
            )
        }

    /**
     * 获取邀请入盟输入金额
     */
    suspend fun getInputMoney(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // This path lives under /helpers rather than /v1, like the other league and area calls
            // below.
            handleRequestSync<InputMoneyBean>(
                showLoadingBar,
                url = "/helpers/league/input_amount"
            )
        }

    /**
     * 获取可选地址
     */
    suspend fun getChooseAddress(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; JoinAdderssBean is the decoded payload type.
            handleRequestSync<JoinAdderssBean>(
                showLoadingBar,
                url = "/helpers/area/drop_lists"
            )
        }

    /**
     * 邀请入盟
     */
    suspend fun joinUs(
        name: String,
        mobile: String,
        captcha: String,
        email: String,
        money: String,
        adcode: String,
        showLoadingBar: Boolean
    ) =
        withContext(Dispatchers.Main) {
            // terminal is always the fixed string "HelperApp", and money is sent unchanged as
            // input_amount text.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/helpers/league/create",
                bodyMap = hashMapOf(
                    "name" to name,
                    "adcode" to adcode,
                    "mobile" to mobile,
                    "captcha" to captcha,
                    "email" to email,
                    "input_amount" to money,
                    "terminal" to "HelperApp"
                )
            )
        }

    /**
     * 上传订单列表等拍照提交
     */
    suspend fun postOrderImage(
        orderState: Int, order_code: String,
        img: List<String>, showLoadingBar: Boolean
    ) =
        withContext(Dispatchers.Main) {
            // The image list is serialized by gson into one JSON array string under img, while
            // orderState is sent as status.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/order/upload",
                bodyMap = hashMapOf(
                    "status" to orderState,
                    "order_code" to order_code,
                    "img" to gson.toJson(img)
                )
            )
        }

    /**
     * 注销
     */
    suspend fun userCancel(status: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // status is forwarded as given; this call requests no payload bean.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/member/Zx",
                bodyMap = hashMapOf(
                    "status" to status
                )
            )
        }

    /**
     * 退出登录
     */
    suspend fun logout(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body, and nothing in this method clears the user held locally.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/login/loginOut"
            )
        }

    /**
     * 获取版本
     */
    suspend fun checkVersion(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // version and build are fixed literals in the body, not read from the installed
            // package, so they stay the same until this code is changed.
            handleRequestSync<VersionBean>(
                showLoadingBar,
                url = "/v1/index/version",
                bodyMap = hashMapOf(
                    "version" to "5.4.19",
                    "build" to 304
                )
            )
        }

    /**
     * 获取banner 首页上
     */
    suspend fun getBannerNotice(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // getBannerNotice, getNoticeWeather, getNoticeList and the no-url getNoticeDialog all
            // decode NoticeBean and differ only in path and paging.
            handleRequestSync<NoticeBean>(
                showLoadingBar,
                url = "/v1/notice/getnotice"
            )
        }

    /**
     * 获取通知消息(天气预报) 首页下
     */
    suspend fun getNoticeWeather(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; the weather notice is decoded into the same NoticeBean type as the
            // banner.
            handleRequestSync<NoticeBean>(
                showLoadingBar,
                url = "/v1/notice/getweather"
            )
        }

    /**
     * 通知消息
     */
    suspend fun getNoticeList(page: Int, size: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // page and size are forwarded unchanged and decoded into NoticeBean like the banner
            // and weather calls.
            handleRequestSync<NoticeBean>(
                showLoadingBar,
                url = "/v1/notice/getnoticelist",
                bodyMap = hashMapOf(
                    "page" to page,
                    "size" to size
                )
            )
        }

    /**
     * 通知详情
     */
    suspend fun getNoticeDetail(id: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // This overload takes only an id and goes through handleRequestSync, so unlike the url
            // overload it adds no coordinates.
            handleRequestSync<NoticeDetailBean>(
                showLoadingBar,
                url = "/v1/notice/getnoticedetail",
                bodyMap = hashMapOf("id" to id)
            )
        }

    /**
     * 接收消息提醒
     */
    suspend fun messageReceive(msgId: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // msgId is sent under the msg_code key.
            handleRequestSync<Any>(
                showLoadingBar,
                url = "/v1/notice/received",
                bodyMap = hashMapOf("msg_code" to msgId)
            )
        }

    /**
     * 获取通知消息(单独处理首页右)
     */
    suspend fun getNoticeDialog(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // This overload posts no body and no coordinates, unlike the url-taking
            // getNoticeDialog at the top.
            handleRequestSync<NoticeBean>(
                showLoadingBar,
                url = "/v1/notice/getnoticeplay"
            )
        }

    /**
     * AD初始化
     */
    suspend fun getAdPage() =
        withContext(Dispatchers.Main) {
            // The loading bar is always off for this call, whatever the caller's screen state.
            handleRequestSync<AdBean>(false, url = "/v1/ad/start")
        }

    /**
     * 首页广告
     */
    suspend fun getAdHomePage() =
        withContext(Dispatchers.Main) {
            // The loading bar is always off, and type is fixed to homePageAd.
            handleRequestSync<AdHomePageBean>(
                false, url = "/v1/ad/info",
                bodyMap = hashMapOf("type" to "homePageAd")
            )
        }

    /**
     * 我的订单列表
     */
    suspend fun getMyOrderList(order_state: Int, curPage: Int, pagesize: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Keys here are curPage and pagesize, not the page and size used by the other paged
            // calls.
            handleRequestSync<OrderBean>(
                showLoadingBar, url = "/v1/order/myorder",
                bodyMap = hashMapOf(
                    "order_state" to order_state,
                    "curPage" to curPage,
                    "pagesize" to pagesize
                )
            )
        }

    /**
     * 订单列表
     */
    suspend fun getOrderList(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; OrderBean is decoded, the same type as getMyOrderList.
            handleRequestSync<OrderBean>(
                showLoadingBar, url = "/v1/order/getOrderList"
            )
        }

    /**
     * 接单
     */
    suspend fun takeOrder(orderCode: String, showLoadingBar: Boolean, hint: String = "") =
        withContext(Dispatchers.Main) {
            // hint is forwarded to handleRequestSync; the default "" is passed through as is.
            handleRequestSync<Any>(
                showLoadingBar, hint = hint, url = "/v1/order/receive",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 指派订单操作（接单）
     */
    suspend fun sendOrderAccept(dispatchId: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Accept and refuse post the same dispatch_id body and differ only in path.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/orderDispatch/accept",
                bodyMap = hashMapOf(
                    "dispatch_id" to dispatchId
                )
            )
        }

    /**
     * 指派订单操作 （拒绝）
     */
    suspend fun sendOrderRefuse(dispatchId: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Posts the same body as sendOrderAccept, but to the refuse path.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/orderDispatch/refuse",
                bodyMap = hashMapOf(
                    "dispatch_id" to dispatchId
                )
            )
        }

    /**
     * 订单取消
     */
    suspend fun cancelOrder(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // orderCode is the only body field, sent under order_code.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/cancel",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 订单详情
     */
    suspend fun getOrderDetail(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // orderCode is sent under order_code; OrderDetailBean is the decoded payload type.
            handleRequestSync<OrderDetailBean>(
                showLoadingBar, url = "/v1/order/orderdetail",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }


    /**
     * 获取订单数量
     */
    suspend fun getOrderCount(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; OrderCountBean is the decoded payload type.
            handleRequestSync<OrderCountBean>(
                showLoadingBar, url = "/v1/order/getnum"
            )
        }

    /**
     * 获取订单支付码
     */
    suspend fun getOrderPayCode(order_code: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // order_code is the only field; OrderPayBean is the decoded payload type.
            handleRequestSync<OrderPayBean>(
                showLoadingBar, url = "/v1/order/GetPayCode",
                bodyMap = hashMapOf(
                    "order_code" to order_code
                )
            )
        }

    /**
     * 订单取件
     */
    suspend fun pickup(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Pickup, delivery and arrive send the same order_code body and differ only in path.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/pickup",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 订单送件
     */
    suspend fun delivery(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Posts the same order_code body as pickup, but to the delivery path.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/delivery",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 到达配送点
     */
    suspend fun arrive(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Posts the same order_code body as pickup, but to the Arrive path.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/Arrive",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 重新支付订单
     */
    suspend fun rePayOrder(orderCode: String, isComfire: String = "", showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // is_comfire is added only when non-empty: the default "" gives a body of order_code
            // alone, while "1" sends both keys. The explicit <String, Any> type lets put accept
            // the extra entry.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/RePayOrder",
                bodyMap = hashMapOf<String, Any>(
                    "order_code" to orderCode
                ).apply { if (isComfire.isNotEmpty()) put("is_comfire", isComfire) }
            )
        }

    /**
     * 重来一单
     */
    suspend fun reOrder(orderCode: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // orderCode is the only body field, sent under order_code.
            handleRequestSync<Any>(
                showLoadingBar, url = "/v1/order/ReOrder",
                bodyMap = hashMapOf(
                    "order_code" to orderCode
                )
            )
        }

    /**
     * 获取七牛token
     */
    suspend fun getQiNiuToken(type: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // type is forwarded unchanged; QiNiuBean is the decoded payload type.
            handleRequestSync<QiNiuBean>(
                showLoadingBar, url = "/v1/order/qiniu",
                bodyMap = hashMapOf(
                    "type" to type
                )
            )
        }

    /**
     * 获取订单配套
     */
    suspend fun getOrderPremiumCode(order_code: String, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // order_code is the only field; OrderPayPremiumBean is the decoded payload type.
            handleRequestSync<OrderPayPremiumBean>(
                showLoadingBar, url = "/v1/order_premium/info",
                bodyMap = hashMapOf(
                    "order_code" to order_code
                )
            )
        }

    /**
     * 获取订单配置
     */
    suspend fun getOrderConfig(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // Sends no body; OrderConfigBean is the decoded payload type.
            handleRequestSync<OrderConfigBean>(
                showLoadingBar, url = "/v1/orderConfig/index"
            )
        }

    /**
     * 评分记录
     */
    suspend fun ratingRecord(page: Int, size: Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main) {
            // page and size are forwarded unchanged; RatingRecordBean is the decoded payload type.
            handleRequestSync<RatingRecordBean>(
                showLoadingBar, url = "/v1/pointLog/index",
                bodyMap = hashMapOf(
                    "page" to page, "size" to size
                )
            )
        }

    /**
     * 提交deviceToken
     */
    suspend fun submitDeviceToken(deviceToken: String) = run {
        // 等待用户key可用后再提交
        var key = UserHolder.getUser().key ?: ""
        // The loop re-reads UserHolder on every pass, so a key set by any other code is picked up
        // at the next check.
        while (key.isEmpty()) {
            // Checks happen every 5000 ms with no upper limit. With no key the coroutine stays
            // suspended until it is cancelled; delay is cancellable, so cancellation ends the
            // wait.
            delay(5000)
            // A null key is treated like an empty one and keeps the loop going.
            key = UserHolder.getUser().key ?: ""
        }
        // The switch to the main dispatcher happens only after a key exists, so the post is never
        // attempted without one.
        withContext(Dispatchers.Main) {
            // The loading bar is always off and type is fixed to "android" next to the token.
            handleRequestSync<Any>(
                false, url = "/v1/member/upush",
                bodyMap = hashMapOf(
                    "device_token" to deviceToken,
                    "type" to "android"
                )
            )
        }
    }

    /**
     * 查询工作状态
     */
    suspend fun checkWorkStatus(showLoadingBar: Boolean) =
        withContext(Dispatchers.Main){
            // Named arguments are used, but the call is the same shape as the others: no body,
            // decoded as WorkerBean.
            handleRequestSync<WorkerBean>(
                    showLoadingBar = showLoadingBar,
                    url = "/v1/work/check"
            )
        }

    /**
     * 转变工作状态
     */
    suspend fun switchWork(status : Int, showLoadingBar: Boolean) =
        withContext(Dispatchers.Main){
            // The new status is forwarded unchanged, and no payload bean is requested.
            handleRequestSync<Any>(
                    showLoadingBar = showLoadingBar,
                    url = "/v1/work/on",
                    bodyMap = hashMapOf(
                            "status" to status
                    )
            )
        }

    /**
     * 提交在线时长
     */
    suspend fun getOnLines(imei : String, statistics : Statistics, showLoadingBar: Boolean = false) =
        withContext(Dispatchers.Main){
            // statistics.uu_id!! throws a NullPointerException before any request when uu_id is
            // null. Build.MODEL supplies the device model string, and imei is sent under the MIEI
            // key. duration is divided by 1000 before sending, so an integer duration of 90500
            // would go out as 90.
            handleRequestSync<Any>(
                    showLoadingBar = showLoadingBar,
                    url = "/v1/member/onlines",
                    bodyMap = hashMapOf(
                            "model" to Build.MODEL,
                            "MIEI" to imei,
                            "id" to statistics.id,
                            "uu_id" to statistics.uu_id!!,
                            "startTime" to statistics.startTime,
                            "changeTime" to statistics.changeTime,
                            "count" to statistics.count,
                            "duration" to statistics.duration / 1000,
                            "cycle" to statistics.cycle,
                            "data" to statistics.data,
                            "type" to "android"
                    )
            )
        }


}
