/*
 * Runs a recruitment sign-up form that collects name, phone, SMS code, email, agent city and an
 * expected investment amount, and shows a banner plus a scrolling list of pictures. Every click
 * goes through onClick to one handler per button. The city picker and the amount dialog each fetch
 * their options from API inside a coroutine and write the choice back into a form view; the picker
 * also stores the matching code in cityCode. Sending an SMS code starts a countdown job kept in
 * the button's tag and sets codeSent. submitJoin checks that flag, cityCode and the phone field
 * before it posts the form.
 */
package com.talribex.distributionedition.activity.user

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import builder.OptionsPickerBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.InputMoneyBean
import com.talribex.distributionedition.bean.JoinAdderssBean
import com.talribex.distributionedition.bean.JoinAddress
import com.talribex.distributionedition.request.API
import app.dialog.BottomDialog
import kotlinx.android.synthetic.main.activity_join.*
import kotlinx.android.synthetic.main.list_item_input_money.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.getTextWithoutSpaces
import app.util.isAllChinese
import app.util.isEmail
import app.util.showToast
import kotlin.math.abs
import kotlin.math.roundToLong

class JoinActivity : StaticActivity() {
    /**
     * Written by validatePhone and submitJoin, then read with !! by sendSmsCode and by the joinUs
     * call, so each caller validates it first.
     */
    private var phone : String? = null
    /**
     * Assigned only in the city picker's confirm callback, in the same step that fills the city
     * text that submitJoin checks.
     */
    private var cityCode : String? = null
    override fun getActionBarTitle(): String {
        return "示例速递 全国招募"
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_join
    }

    override fun initContent() {
        // All four buttons share the activity as their listener, so onClick tells them apart by
        // view identity.
        UI_ChooseCity.setOnClickListener(this)
        UI_ChooseMoney.setOnClickListener(this)
        UI_Submit.setOnClickListener(this)
        UI_GenerateSms.setOnClickListener(this)

        Glide.with(this)
            .load("$staticHost/image/join/join_banner.png")
            .centerCrop()
            .placeholder(R.drawable.default_image_re)
            .error(R.drawable.default_image_re)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(UI_JoinBananer)

        initImageList()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when {
            v == UI_GenerateSms -> sendSmsCode()
            v == UI_ChooseCity -> showCityPicker()
            v == UI_ChooseMoney -> showChooseMoneyDialog()
            v == UI_Submit -> submitJoin()
        }
    }

    private fun showCityPicker() {
        launch {
            val resp = API.getChooseAddress(true)
            if (resp.isOk()) {
                (resp.data as? JoinAdderssBean)?.items?.takeIf { it.isNotEmpty() }?.let { root ->
                    val labels1 = mutableListOf<String>()
                    // The labels and datas lists are parallel trees of the same shape. labels2[i]
                    // holds the cities of province i, and labels3[i][j] holds the areas of city j
                    // in province i. The datas lists hold JoinAddress pairs at the same indices,
                    // so picker indices can be mapped back to codes.
                    val labels2 = ArrayList<MutableList<String>>()
                    val labels3 = ArrayList<ArrayList<MutableList<String>>>()
                    val datas1 = mutableListOf<JoinAddress>()
                    val datas2 = ArrayList<MutableList<JoinAddress>>()
                    val datas3 = ArrayList<ArrayList<MutableList<JoinAddress>>>()
                    root.forEach { province ->
                        labels1.add(province.label)
                        datas1.add(JoinAddress(province.label, province.value))
                        val cityLabels = mutableListOf<String>()
                        val areaDatas = ArrayList<MutableList<String>>()
                        val cityDatas = mutableListOf<JoinAddress>()
                        val areaDatas2 = ArrayList<MutableList<JoinAddress>>()
                        // A province with no city list gets one empty placeholder city and an
                        // empty area list. This keeps labels2 and labels3 aligned with labels1,
                        // and the empty label later means "no city" in the callback.
                        if (province.cityList != null) {
                            province.cityList?.forEach { city ->
                                cityLabels.add(city.label)
                                val ad = mutableListOf<String>()
                                cityDatas.add(JoinAddress(city.label, city.value))
                                val ads = mutableListOf<JoinAddress>()
                                // A null area list leaves ad empty, so the third column is blank
                                // for that city and the callback resolves areaLabel to "".
                                city.area?.forEach { area ->
                                    ad.add(area.label)
                                    ads.add(JoinAddress(area.label, area.value))
                                }
                                areaDatas.add(ad)
                                areaDatas2.add(ads)
                            }
                        } else {
                            cityLabels.add("")
                            areaDatas.add(mutableListOf())
                            cityDatas.add(JoinAddress("", ""))
                            areaDatas2.add(mutableListOf())
                        }
                        labels2.add(cityLabels)
                        labels3.add(areaDatas)
                        datas2.add(cityDatas)
                        datas3.add(areaDatas2)
                    }
                    // i1, i2 and i3 are the selected rows of the province, city and area columns.
                    OptionsPickerBuilder(this@JoinActivity) { i1, i2, i3, _ ->
                        val provinceLabel = labels1[i1]
                        val cityLabel = labels2[i1]
                            .takeIf { it.isNotEmpty() }
                            ?.get(i2) ?: ""
                        val areaLabel = if (cityLabel.isNotEmpty()) {
                            labels3[i1][i2]
                                .takeIf { it.isNotEmpty() }
                                ?.get(i3) ?: ""
                        } else ""
                        // The code comes from the deepest level that has a label. With no city,
                        // the province's adCode is used; with no area, the selected city's;
                        // otherwise the selected area's.
                        cityCode = if (cityLabel.isEmpty()) {
                            datas1[i1].adCode
                        } else if (areaLabel.isEmpty()) {
                            datas2[i1].takeIf { it.isNotEmpty() }?.get(i2)?.adCode ?: ""
                        } else {
                            datas3[i1][i2].takeIf { it.isNotEmpty() }?.get(i3)?.adCode ?: ""
                        }

                        // The labels are joined with no separator; for example, a province label,
                        // a city label and an empty area label give just province+city.
                        UI_JoinCity.setText(provinceLabel + cityLabel + areaLabel)
                    }.setTitleText("城市选择")
                        .setDividerColor(Color.BLACK)
                        .setTextColorCenter(Color.BLACK)
                        .setContentTextSize(20)
                        .build<String>()
                        .apply {
                            // The picker only receives the labels; the datas lists stay reachable
                            // through the callback's closure.
                            setPicker(labels1, labels2, labels3)
                            show()
                        }
                }
            }
        }
    }

    /**
     * @return true 手机号格式正确
     */
    private fun validatePhone(): Boolean {
        phone = UI_JoinPhone.getTextWithoutSpaces()
        if (phone.isNullOrBlank()) {
            showToast("请输入手机号")
            return false
        } else if (phone?.length == 11 && phone?.startsWith("1") == true) {
            return true
        } else {
            showToast("手机号码格式不正确")
            return false
        }
    }

    private fun sendSmsCode() {
        if (!validatePhone()) return
        launch {
            // The countdown starts only after an OK response, so a failed send leaves the button
            // enabled and codeSent unchanged.
            if (API.sendSmsCode(phone!!, "402", true).isOk()) {
                showToast("短信已发送，请注意查收")
                startCountdown()
            }
        }
    }

    /**
     * 开始验证码倒计时，倒计时结束后恢复按钮
     */
    private fun startCountdown() {
        (UI_GenerateSms.tag as? Job)?.cancel()
        // The earlier countdown job, if any, is cancelled just before this, so two loops never
        // write the button text at once. The flag is set even when the countdown is started from
        // onActivityResult.
        codeSent = true
        UI_GenerateSms.isEnabled = false
        // The new job is kept in the tag so the next call can cancel it.
        UI_GenerateSms.tag = launch {
            val from = 60000L
            val to = 0L
            val interval = 1000L
            // With the constants below, duration is 60000 ms, so the countdown runs for 60
            // seconds.
            val duration = abs(from - to)
            if (duration != 0L) {
                val startTime = System.currentTimeMillis()
                val endTime = duration + startTime
                var remaining: Long
                do {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (from < to) {
                        val seconds = ((from + elapsed) / 1000f).roundToLong()
                        UI_GenerateSms.text = "$seconds" + "s重新获取"
                    } else if (from > to) {
                        // This is the branch that runs here: at elapsed 0 the button shows "60s…",
                        // and at elapsed 1500 it shows 58.5, which rounds to 59.
                        val seconds = ((from - elapsed) / 1000f).roundToLong()
                        UI_GenerateSms.text = "$seconds" + "s重新获取"
                    }
                    // If remaining is 59700, the delay below is 700 ms, so the next tick lands on
                    // a whole second. A remaining value that is an exact multiple of 1000 waits a
                    // full interval instead.
                    remaining = endTime - System.currentTimeMillis()
                    // 对齐到下一个整秒
                    delay((remaining % interval).takeIf { it != 0L } ?: interval)
                } while (remaining > 0L)
            }
            // delay is cancellable, so a cancelled job stops inside the loop and never reaches
            // this reset; the replacing job then owns the button.
            UI_GenerateSms.text = "获取验证码"
            UI_GenerateSms.isEnabled = true
        }
    }

    private fun showChooseMoneyDialog() {
        launch {
            val resp = API.getInputMoney(true)
            // The dialog opens only when the response is OK and carries data.
            if (resp.isOk() && resp.data != null) {
                BottomDialog(this@JoinActivity).apply {
                    setContentView(R.layout.dialog_input_money)
                    // The dialog's own views: looked up in the dialog, not in the activity.
                    findViewById<RecyclerView>(R.id.UI_Recycler).layoutManager = LinearLayoutManager(this@JoinActivity)
                    findViewById<RecyclerView>(R.id.UI_Recycler).adapter = object : RecyclerView.Adapter<ViewHolder>() {
                        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                            // The data is cast to InputMoneyBean on every bind; tapping a row
                            // copies its amount into the form's money view and closes the dialog.
                            val data = resp.data as InputMoneyBean
                            val value = data.inputAmount!![position]
                            holder.rootView.UI_Item.text = value
                            holder.rootView.setOnClickListener {
                                this@JoinActivity.UI_JoinMoney.text = value
                                dismiss()
                            }
                        }

                        override fun onCreateViewHolder(
                            parent: ViewGroup,
                            viewType: Int
                        ): ViewHolder {
                            val v = LayoutInflater.from(parent.context)
                                .inflate(R.layout.list_item_input_money, parent, false)
                            return ViewHolder(v)
                        }

                        // The row count comes from the same amount list that onBindViewHolder
                        // indexes.
                        override fun getItemCount(): Int {
                            val data = resp.data as InputMoneyBean
                            return data.inputAmount.size
                        }
                    }
                    findViewById<TextView>(R.id.UI_Cancel).setOnClickListener { dismiss() }
                    show()
                }
            }
        }
    }

    private fun submitJoin() {
        // Values are read as typed, and the checks run in a fixed order: name present, name
        // Chinese only, phone present and well formed, code requested, code entered, email valid,
        // city chosen, amount chosen. The first failure shows a toast and stops the submit.
        phone = UI_JoinPhone.text.toString()
        val name = UI_JoinName.text.toString()
        val email = UI_JoinEmail.text.toString()
        val cityName = UI_JoinCity.text.toString()
        val money = UI_JoinMoney.text.toString()
        val code = UI_JoinVerificationcode.text.toString()
        if (name.isBlank()) {
            showToast("请输入姓名")
            return
        }
        if (!name.isAllChinese()) {
            showToast("姓名请输入中文")
            return
        }
        if (phone.isNullOrBlank()) {
            showToast("请输入手机号")
            return
        } else if (phone!!.length == 11 && phone!!.startsWith("1")) {
        } else {
            showToast("手机号码格式不正确")
            return
        }
        // Nothing in this class clears the flag, so it stays true after the first countdown.
        if (!codeSent) {
            showToast("请先获取验证码")
            return
        }
        if (code.isBlank()) {
            showToast("请输入验证码")
            return
        }
        if (email.isBlank() || !email.isEmail()) {
            showToast("邮箱格式不正确")
            return
        }
        if (cityName.isBlank()) {
            showToast("请选择代理城市")
            return
        }
        if (money.isBlank()) {
            showToast("请选择预期投入")
            return
        }

        // The API call starts only after every check above has passed.
        launch {
            val resp = API.joinUs(
                name,
                phone!!,
                code,
                email,
                money,
                cityCode!!,
                true
            )
            if (resp.isOk()) {
                // finish removes the form, so going back from the result screen does not return to
                // it.
                startActivity(Intent(this@JoinActivity, JoinResultActivity::class.java))
                finish()
            }
        }
    }

    /**
     * 是否发送了验证码
     */
    private var codeSent = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 101 is handled. It re-reads and validates the phone,
        // then starts the countdown without calling the send API here.
        if (RESULT_OK == resultCode) when (requestCode) {
            101 -> {
                if (validatePhone()) startCountdown()
            }

        }
    }

    // The image host is a setting, so runs and tests load the pictures from this machine.
    private val staticHost = System.getProperty("app.static.base", "https://static.brand.example")

    private fun initImageList() {
        val images = mutableListOf<String>()
        // The range 1 until 19 yields 18 URLs, join_1.jpg through join_18.jpg.
        for (i in 1 until 19) {
            images.add("$staticHost/image/join/join_$i.jpg")
        }
        UI_JoinImageRv.layoutManager = LinearLayoutManager(this)
        UI_JoinImageRv.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val itemView = holder.rootView
                // Both memory and disk caching are off, so each bind requests its image again.
                val requestOptions = RequestOptions()
                    .placeholder(R.drawable.default_image_re)
                    .error(R.drawable.default_image_re)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                Glide.with(itemView).load(images[position]).apply(requestOptions)
                    .into(itemView.findViewById<ImageView>(R.id.UI_JoinImage))
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                // Rows are inflated with the activity's inflater, passing the parent without
                // attaching to it, so the row's layout params still apply.
                val v = layoutInflater.inflate(R.layout.list_item_join_image, parent, false)
                return ViewHolder(v)
            }

            override fun getItemCount(): Int {
                return images.size
            }
        }
    }
}
