/*
 * Holds the request paths and help-page addresses the app uses. The page URLs are getters, so each
 * read joins the current `resourcesHost` with a fixed page path. The `const` values are bare paths
 * with no host. Most paths sit under `/v1/`, but a few sit under `/helpers/`.
 */
package com.talribex.distributionedition.request

import app.config.ResourcesConfigStore

object URL {
    /** The help-page host from the stored resources config (`/v1/resources/host`). */
    val resourcesHost get() = ResourcesConfigStore.getConfig()?.host.orEmpty()
    /**
     * Each read is computed again, so a host stored after startup takes effect on the next access.
     * With no stored config the host is empty: `agreementUrl` is then just
     * "/helper/agreement.html".
     */
    val agreementUrl get() = resourcesHost + "/helper/agreement.html"
    val privacyAgreement get() = resourcesHost + "/helper/privacy_agreement.html"
    val noticeUrl get() = resourcesHost + "/helper/notice.html"
    /**
     * Unlike the other pages, this one is under "/wadt/" rather than "/helper/".
     */
    val examUrl get() = resourcesHost + "/wadt/index.html"
    val complainUrl get() = resourcesHost + "/helper/complain/index.html"
    val notebookUrl get() = resourcesHost + "/helper/manual/index.html"
    val payUrl get() = resourcesHost + "/helper/orderPay/index.html"
    val payExtraUrl get() = resourcesHost + "/helper/orderPremium/index.html"

    /**
     * These are compile-time constants with no host, so any caller must supply the base address.
     * Being `const`, they can also appear in annotation arguments.
     */
    const val adPage = "/v1/ad/start"
    const val adHomePage = "/v1/ad/info"
    const val skillInit = "/v1/skill/init"
    const val uploadIDCard = "/v1/bs/auth"
    /**
     * Paths keep their exact casing, as here and in "Arrive", "GetPayCode" and "ReOrder". Changing
     * a letter's case changes the path that is requested.
     */
    const val subscribe = "/v1/bs/Subscribe"
    const val checkVersion = "/v1/index/version"
    const val customerPhone = "/v1/index/servicePhone"
    const val cityList = "/v1/city"
    const val sendCode = "/v1/login/sendcode"
    const val updatePWD = "/v1/login/getpwd"
    const val login = "/v1/login"
    const val register = "/v1/login/register"
    const val logout = "/v1/login/loginOut"
    const val registerProcess = "/v1/bs/bscheck"
    const val switchWork = "/v1/work/on"

    // 消息相关的接口
    const val messageList = "/v1/notice/getmsg"
    const val noticeWeather = "/v1/notice/getweather"
    const val noticeDialog = "/v1/notice/getnoticeplay"
    const val noticeList = "/v1/notice/getnoticelist"
    const val noticeDetail = "/v1/notice/getnoticedetail"
    const val messageReceive = "/v1/notice/received"

    //登入签到
    const val checkWorking = "/v1/work/check"
    // 钱包（我的）
    const val walletInfo = "/v1/member/center"
    //订单
    const val orderList = "/v1/order/getOrderList"
    const val myOrderList = "/v1/order/myorder"
    //接单
    const val takeOrder = "/v1/order/receive"
    //取货
    const val pickup = "/v1/order/pickup"
    //送达
    const val arrive = "/v1/order/Arrive"
    //配送
    const val delivery = "/v1/order/delivery"
    //订单数
    const val orderCount = "/v1/order/getnum"
    //订单详情
    const val orderDetail = "/v1/order/orderdetail"
    //订单配置信息
    const val orderConfig = "/v1/orderConfig/index"
    //订单支付码
    const val getOrderPayCode = "/v1/order/GetPayCode"
    /**
     * The premium code is read from a separate "order_premium" path, not from "/v1/order/".
     */
    const val getOrderPremiumCode = "/v1/order_premium/info"
    //取消订单
    const val cancelOrder = "/v1/order/cancel"
    //获取用户银行账号
    const val bank = "/v1/bank/mybank"
    //绑定银行卡
    const val bindBankCardStepOne = "/v1/bank/banksetp1"
    const val bindBankCardStepTwo = "/v1/bank/banksetp2"
    const val bindBankCardStepThree = "/v1/bank/banksetp3"
    //删除银行帐号
    const val delBank = "/v1/bank/delbank"
    //七牛token
    const val qiNiuToken = "/v1/order/qiniu"
    //重新配送
    const val ReOrder = "/v1/order/ReOrder"
    const val RePayOrder = "/v1/order/RePayOrder"
    //提现列表
    const val withdrawList = "/v1/withdraw/index"
    const val bannerMessage = "/v1/notice/getnotice"
    const val statistics = "/v1/member/dataBoard"
    const val userCenter = "/v1/member"
    //评分明细
    const val ratingRecord = "/v1/pointLog/index"
    const val userCancel = "/v1/member/Zx"
    //申请提现
    const val withdrawApply = "/v1/withdraw/apply"
    //提现初始化
    const val withdrawInit = "/v1/withdraw/init"
    //提现详情
    const val withdrawDetail = "/v1/withdraw/detail"
    //交易流水
    const val transactionList = "/v1/logger/index"
    const val transactionDetail = "/v1/logger/detail"
    //紧急联系人
    const val getEmergencyContact = "/v1/contacts/index"
    const val modifyEmergencyContact = "/v1/contacts/edit"
    //提交设备Token
    const val submitDeviceToken = "/v1/member/upush"
    /**
     * This path, `join` and `addressList` start with "/helpers/" instead of "/v1/".
     */
    const val inputAmout = "/helpers/league/input_amount"
    const val join = "/helpers/league/create"
    //地区数据
    const val addressList = "/helpers/area/drop_lists"
    //配送订单相关接口
    const val sendOrderAccept = "/v1/orderDispatch/accept"
    const val sendOrderRefuse = "/v1/orderDispatch/refuse"

    const val resourcesConfig = "/v1/resources/host"



    const val postOrderImage = "/v1/order/upload"
    const val onlines = "/v1/member/onlines"

}
