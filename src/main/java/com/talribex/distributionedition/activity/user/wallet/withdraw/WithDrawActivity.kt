/*
 * Shows the withdrawal form for one bank card taken from the launching intent, checks the typed
 * amount and submits it. loadData fetches the withdrawal configuration into configBean, and
 * onContentReady reads configBean, which is set only when that load succeeds. A condition checker
 * keeps the submit button enabled only while every registered condition holds. After a successful
 * apply, the wallet screen is notified through SavedStateStore, the result screen opens and this
 * one closes.
 */
package com.talribex.distributionedition.activity.user.wallet.withdraw

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.UserWalletActivity
import com.talribex.distributionedition.bean.BankBean
import com.talribex.distributionedition.bean.WithdrawInitBean
import com.talribex.distributionedition.request.API
import app.util.bindDecimalInput
import app.util.SavedStateStore
import app.util.dpToPxRounded
import app.util.formatDecimal
import app.util.toHtmlText
import app.util.applySizeSpan
import app.util2.ViewConditionChecker
import kotlinx.android.synthetic.main.user_withdraw.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WithDrawActivity : DynamicActivity(), View.OnClickListener {

    override fun getMainLayoutId(): Int = R.layout.user_withdraw

    /**
     * Set only by a successful loadData; because it is lateinit, reading it before then throws.
     */
    lateinit var configBean : WithdrawInitBean
    override suspend fun loadData() {
        val bean = API.withdrawInit( false)
        // An error page is shown when the response is not ok or carries no data, and configBean
        // then stays unset.
        if(bean.isOk() && bean.data != null){
            //加载成功
            configBean = bean.data
            showContentPage()
        }else{
            showErrorPage()
        }
    }

    /**
     * A retry repeats the whole load, with the same fallback to the error page.
     */
    override suspend fun retryLoad() {
        loadData()
    }

    override fun onContentReady() {
        //设置银行信息
        Glide.with( this ).load( bankBean.bankImg ).into(UI_Bank_Icon)

        UI_BankName.text = bankBean.bankName
        // Shows the last four characters of the card code and then the card type, e.g. code
        // 6222001234 gives 尾号1234 followed by the type.
        UI_Bank_Info.text = "尾号"+bankBean.code.substring(bankBean.code.length-4)+" "+bankBean.bankType

        // The hint is shrunk with a size span of 13dp converted to pixels, so its size can differ
        // from the entered text.
        UI_WithDraw_Amount.hint = "金额不能低于100".applySizeSpan(13.dpToPxRounded())


        //余额
        UI_WithDraw_Balance.text = "￥${maxAmount.formatDecimal()}"
        //到账时间
        UI_WithDraw_ArriveTime.text = configBean.arriveTime
        UI_Submit.setOnClickListener(this)
        UI_WithDraw_Amount.bindDecimalInput()

        // One condition is registered for the amount field; it updates the tip line and also
        // returns whether the amount is acceptable.
        val checker = ViewConditionChecker<TextView>()
            .check(UI_WithDraw_Amount){
                val vString = it.text.toString()
                val vNum = vString.toDoubleOrNull() //可能不是一个数字
                var result = false
                if(vNum != null){
                    val vValue = vNum
                    UI_WithDraw_Tip.visibility = View.VISIBLE
                    // With maxAmount 500: 600 shows the red insufficient-balance tip, 120 shows
                    // the fee from configBean, and 50 hides the tip. Only 120 yields true, because
                    // valid amounts lie in 100..maxAmount inclusive.
                    if(vValue > maxAmount){
                        UI_WithDraw_Tip.text = "<font color=\"#FF1C1C\">余额不足，</font>请确认可提现金额".toHtmlText()
                    }else if(vValue >= 100) {
                        UI_WithDraw_Tip.text = "本次手续费￥" + configBean.charge
                    }else{
                        //根据规则: 小于100的就啥都不显示
                        UI_WithDraw_Tip.visibility=View.GONE
                    }
                    result = vValue>=100 && vValue <= maxAmount
                }else{
                    //不是数字时不显示
                    UI_WithDraw_Tip.visibility=View.GONE
                }
                //返回布尔值, 表示当前Amount是否达到校验需求
                result
            }
        //动态布局与绑定
        UI_Submit.isEnabled = checker.results.all { it }
        // Each condition's index is kept so that its new result overwrites the matching slot in
        // checker.results; the button is recomputed from all slots on every change.
        checker.viewConditions.forEachIndexed { index, pair ->
            val view = pair.first
            if(view is TextView) {
                view.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        val conditionResult = pair.second.invoke(pair.first)
                        checker.results[index] = conditionResult
                        UI_Submit.isEnabled = checker.results.all { it }
                    }
                })
            }else if(view is ProgressBar){
                // ProgressBar conditions are re-evaluated on touch instead of on text changes, and
                // returning false lets the touch continue to normal handling.
                view.setOnTouchListener { v, event ->
                    val conditionResult = pair.second.invoke(pair.first)
                    checker.results[index] = conditionResult
                    UI_Submit.isEnabled = checker.results.all { it }
                    false //事件没有处理
                }
            }
        }
    }

    override fun getActionBarTitle(): String {
        return "提现"
    }

    override fun inflateActionBar(): View {
        val inflaterActionBar = super.inflateActionBar()
        inflaterActionBar.setBackgroundColor(Color.WHITE)
        return inflaterActionBar
    }

    fun submitWithdraw(){
        // The button is enabled only while the amount parses and lies in range, so this parse
        // relies on that check having passed.
        val amount = UI_WithDraw_Amount.text.toString().toDouble()
        launch {
            val result = API.withdrawApply(bankBean.id, amount, true)
            if(result.isOk()){
                //发出通知
                GlobalScope.launch {
                    val bundle = Bundle()
                    val key = UserWalletActivity::class.java.name
                    val receiver = SavedStateStore.callbacks[key]
                    if (receiver != null) {
                        receiver.restore(bundle)
                    } else if (bundle != SavedStateStore.savedBundles[key] && SavedStateStore.callbacks.containsKey(key)) {
                        //已注册但暂未接收, 先保存
                        SavedStateStore.savedBundles[key] = bundle
                    }
                }
                // The screen moves on only on an ok result; a failed apply leaves the form open
                // with no further action here.
                startActivity(Intent(this@WithDrawActivity, WithDrawResultActivity::class.java))
                finish()
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // super.onClick still runs for every click; only the submit button starts a withdrawal.
        if(view == UI_Submit){
            submitWithdraw()
        }
    }

    private val bankBean by lazy {
        // The value is non-null asserted, so launching without a BankBean under "data" fails on
        // first access in onContentReady.
        intent.getParcelableExtra<BankBean>("data")!!
    }

    private val maxAmount by lazy {
        // Without this extra, the limit falls back to Double.MAX_VALUE, so only the minimum of 100
        // applies.
        intent.getDoubleExtra("maxAmount", Double.MAX_VALUE)
    }


}
