/*
 * Runs an applicant sign-up form that collects a name, phone, SMS code, email, area and expected
 * investment, then sends them to the server through API.joinUs. Taps on the four interactive views
 * all reach onClick, which sends a code, opens the area picker, opens the amount dialog, or
 * validates and submits. The picker and the dialog fill display text views, and the picker also
 * stores the chosen area code in city; submitJoin reads all of these back. A successful code send
 * starts a 60-second countdown on the send button and sets codeSent, which submitJoin requires. A
 * banner and a fixed list of 18 images are also shown.
 */
package com.quadera.shangjia.activity.user.wallet

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.request.API

import builder.OptionsPickerBuilder
import app.dialog.BottomDialog
import app.util.getTextWithoutSpaces
import app.util.isEmail
import app.util.showToast as show
import com.talribex.distributionedition.bean.JoinAdderssBean
import com.talribex.distributionedition.bean.JoinAddress as NamedItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToLong

class JoinActivity : StaticActivity() {
    /**
     * Digits last read from the phone field, by checkPhone (spaces removed) or by submitJoin (raw
     * text).
     */
    private var phone: String? = null
    /**
     * Becomes true after the first successful code send and is never reset, so submission only
     * requires that some code was sent during this activity's life.
     */
    private var codeSent = false
    /**
     * Code of the area chosen in the picker, not its displayed name; submitJoin passes it with !!,
     * relying on the area text having been filled by the same picker callback.
     */
    private var city: String? = null

    override fun getMainLayoutId(): Int {
        return R.layout.activity_join
    }

    override fun initContent() {
        // The activity is the listener for all four views, so every tap goes through onClick.
        findViewById<FrameLayout>(R.id.UI_ChooseCity).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.UI_ChooseMoney).setOnClickListener(this)
        findViewById<Button>(R.id.UI_Submit).setOnClickListener(this)
        findViewById<TextView>(R.id.UI_GenerateSms).setOnClickListener(this)
        //设置活动头图
        Glide.with(this)
            .load("https://static.example/image/join/join_banner.png")
            .centerCrop()
            .placeholder(R.drawable.icon_join_default)
            .error(R.drawable.icon_join_default)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(findViewById<ImageView>(R.id.UI_JoinBananer))
        //设置图片列表
        setupImageList()
    }

    override fun getActionBarTitle(): String {
        return "飞鸟配送 全国招募"
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch compares the clicked view by identity with a fresh lookup of the same id.
        if (v == findViewById<TextView>(R.id.UI_GenerateSms)) { //获取验证码
            sendVerificationCode()
        } else if (v == findViewById<FrameLayout>(R.id.UI_ChooseCity)) { //选择城市
            chooseCity()
        } else if (v == findViewById<FrameLayout>(R.id.UI_ChooseMoney)) { //选择预期投入
            showChooseMoneyDialog()
        } else if (v == findViewById<Button>(R.id.UI_Submit)) {
            submitJoin()
        }
    }

    private fun showChooseMoneyDialog() {
        // Options are fetched again every time the dialog is opened; on a failed request or an
        // empty list, no dialog appears.
        launch {
            val bean = API.getInputMoney(true)
            if (bean.isOk()) {
                val money = bean.data!!.inputAmount
                if (money.isNotEmpty()) {
                    val dialog = BottomDialog(this@JoinActivity)
                    dialog.setContentView(R.layout.dialog_input_money)
                    dialog.findViewById<RecyclerView>(R.id.UI_Recycler)
                        .setLayoutManager(LinearLayoutManager(this@JoinActivity))
                    dialog.findViewById<RecyclerView>(R.id.UI_Recycler)
                        .setAdapter(object : RecyclerView.Adapter<ViewHolder>() {
                            override fun onCreateViewHolder(
                                parent: ViewGroup,
                                viewType: Int
                            ): ViewHolder {
                                val view = LayoutInflater.from(parent.context)
                                    .inflate(R.layout.list_item_input_money, parent, false)
                                return ViewHolder(view)
                            }

                            // Each row reads its amount from the fetched bean by position, so the
                            // row count and contents both come from the same inputAmount list.
                            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                                val money = bean.data!!.inputAmount[position]
                                val view = holder.rootView
                                val tvName = view.findViewById<TextView>(R.id.UI_Item)
                                tvName.text = money
                                // Choosing a row only writes its text into the amount field and
                                // closes the dialog; submitJoin later sends that text as is.
                                view.setOnClickListener {
                                    this@JoinActivity.findViewById<TextView>(R.id.UI_JoinMoney).text =
                                        money
                                    dialog.dismiss()
                                }
                            }

                            override fun getItemCount(): Int {
                                return bean.data!!.inputAmount.size
                            }
                        })
                    dialog.findViewById<TextView>(R.id.UI_Cancel).setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
            }
        }
    }

    private fun submitJoin() {
        phone = findViewById<TextInputEditText>(R.id.UI_JoinPhone).text.toString()
        val sName = findViewById<TextInputEditText>(R.id.UI_JoinName).text.toString()
        val sEmail = findViewById<TextInputEditText>(R.id.UI_JoinEmail).text.toString()
        val sCity = findViewById<TextView>(R.id.UI_JoinCity).text.toString()
        val sMoney = findViewById<TextView>(R.id.UI_JoinMoney).text.toString()
        val sCode = findViewById<TextInputEditText>(R.id.UI_JoinVerificationcode).text.toString()
        // Checks run in a fixed order and stop at the first failure, so only one toast is shown
        // per tap.
        if (sName.isBlank()) {
            show("请输入姓名")
            return
        }
        // The phone must be exactly 11 characters and start with "1"; unlike checkPhone, the raw
        // text is read here, so spaces count toward the 11.
        if (phone.isNullOrBlank() || phone?.length != 11 || phone?.startsWith("1") != true) {
            show("手机号码格式不正确")
            return
        }
        // This is checked before the code field, so an applicant who types a code without sending
        // one still sees the request to send one first.
        if (!codeSent) {
            show("请先获取验证码")
            return
        }
        if (sCode.isBlank()) {
            show("请输入验证码")
            return
        }
        if (sEmail.isBlank() || !sEmail.isEmail()) {
            show("邮箱格式不正确")
            return
        }
        if (sCity.isBlank()) {
            show("请选择代理城市")
            return
        }
        if (sMoney.isBlank()) {
            show("请选择预期投入")
            return
        }
        launch {
            // city holds the picker's area code, while the visible area text is used only to check
            // that a choice was made.
            val bean = API.joinUs(sName, phone!!, sCode, sEmail, sMoney, city!!, true)
            if (bean.isOk()) {
                this@JoinActivity.startActivity(
                    Intent(
                        this@JoinActivity,
                        JoinResultActivity::class.java
                    )
                )
                // Finishing after starting the result screen removes the form from the back stack.
                this@JoinActivity.finish()
            }
        }
    }

    private fun setupImageList() {
        val urlList = ArrayList<String>()
        // The range is inclusive, giving 18 URLs with suffixes 1 through 18 in display order.
        for (i in 1..18) {
            urlList.add("https://static.example/image/join/join_$i.jpg")
        }
        findViewById<RecyclerView>(R.id.UI_JoinImageRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.UI_JoinImageRv).adapter =
            object : RecyclerView.Adapter<ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                    val view =
                        layoutInflater.inflate(R.layout.list_item_join_image, parent, false)
                    return ViewHolder(view)
                }

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    val view = holder.rootView
                    val img = view.findViewById<ImageView>(R.id.UI_JoinImage)
                    // No memory or disk caching is used, so each bind downloads the image again.
                    val options = RequestOptions()
                        .placeholder(R.drawable.icon_join_default)
                        .error(R.drawable.icon_join_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                    Glide.with(view).load(urlList[position]).apply(options).into(img)
                }

                override fun getItemCount(): Int {
                    return urlList.size
                }
            }
    }

    //发送验证码
    private fun sendVerificationCode() {
        // checkPhone also stores the trimmed number in phone, which the request below reads with
        // !!.
        if (!checkPhone()) {
            return
        }
        launch {
            val bean = API.sendSmsCode(phone!!, "402", true)
            if (bean.isOk()) {
                this@JoinActivity.show("短信已发送，请注意查收")
                // The countdown starts only after the server reports success, so a failed send
                // leaves the button enabled and codeSent unchanged.
                restartCountdown()
            }
        }
    }

    private fun restartCountdown() {
        // the running countdown is kept as the button's tag
        (findViewById<TextView>(R.id.UI_GenerateSms).tag as? Job)?.cancel()
        // Set before the countdown starts, so a cancelled or finished countdown still leaves
        // submission allowed.
        codeSent = true
        findViewById<TextView>(R.id.UI_GenerateSms).isEnabled = false //设置按钮不可点
        // Restores the button label and makes it tappable again once the loop ends.
        val onFinish: suspend () -> Unit = {
            findViewById<TextView>(R.id.UI_GenerateSms).text = "获取验证码"
            findViewById<TextView>(R.id.UI_GenerateSms).isEnabled = true
        }
        findViewById<TextView>(R.id.UI_GenerateSms).tag = launch {
            val start = 60000L
            val end = 0L
            val interval = 1000L
            // With start 60000 and end 0, remaining is 60000 ms, so the loop runs and the "start >
            // end" branch draws the label.
            var remaining = abs(start - end)
            if (remaining != 0L) {
                val startTime = System.currentTimeMillis()
                val endTime = remaining + startTime
                do {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (start < end) {
                        findViewById<TextView>(R.id.UI_GenerateSms).text =
                            "${((start + elapsed) / 1000f).roundToLong()}s重新获取"
                    } else if (start > end) {
                        findViewById<TextView>(R.id.UI_GenerateSms).text =
                            "${((start - elapsed) / 1000f).roundToLong()}s重新获取"
                    }
                    // The deadline is measured against the wall clock rather than by counting
                    // ticks, so slow delays do not stretch the 60 seconds.
                    remaining = endTime - System.currentTimeMillis()
                    // wait until the next whole tick
                    delay((remaining % interval).takeIf { it != 0L } ?: interval)
                } while (remaining > 0L)
            }
            onFinish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful return for request code 101 starts the countdown directly, without sending
        // a code here, and only if the phone field still passes checkPhone.
        if (resultCode == RESULT_OK && requestCode == 101 && checkPhone()) {
            restartCountdown()
        }
    }


    //检查手机号
    private fun checkPhone(): Boolean {
        // Spaces are removed before the length check, so a number typed with spaces can still be
        // 11 digits long.
        phone = findViewById<TextInputEditText>(R.id.UI_JoinPhone).getTextWithoutSpaces()
        if (phone.isNullOrBlank() || phone?.length != 11) {
            show("请输入正确的手机号码")
            return false
        }
        return true
    }

    fun chooseCity(){
        launch{
           val bean = API.getChooseAddress(true)
            if(bean.isOk()) {
                val allInfo: JoinAdderssBean? = bean.data
                // An empty or missing list of provinces means the picker is not shown.
                if(allInfo?.items.isNullOrEmpty()){ return@launch}
                // Labels (for the picker) and items (for codes) are built as parallel lists, so
                // the same three indexes find both the name and the code of a choice.
                val provinceList = mutableListOf<String?>()
                val cityList = mutableListOf<MutableList<String?>>()
                val districtList = mutableListOf<MutableList<MutableList<String?>>>()
                var provinceItems = mutableListOf<NamedItem>()
                var cityItems = mutableListOf<MutableList<NamedItem?>>()
                var districtItems = mutableListOf<MutableList<MutableList<NamedItem?>>>()
                for (item in allInfo?.items!!) {
                    provinceList.add(item.label)
                    provinceItems.add(NamedItem(item.label, item.value))
                    var citiesOfProvince = mutableListOf<String?>()
                    val districtsOfProvince = mutableListOf<MutableList<String?>>()
                    val cityItemsOfProvince = mutableListOf<NamedItem?>()
                    val districtItemsOfProvince = mutableListOf<MutableList<NamedItem?>>()
                    if (item.cityList != null) {
                        for (city in item.cityList!!) {
                            citiesOfProvince.add(city.label)
                            val districtsOfCity = mutableListOf<String?>()
                            cityItemsOfProvince.add(NamedItem(city.label, city.value))
                            val districtItemsOfCity = mutableListOf<NamedItem?>()
                            if (city.area != null) {
                                for (district in city.area!!) {
                                    districtsOfCity.add(district.label)
                                    districtItemsOfCity.add(NamedItem(district.label, district.value))
                                }
                            }
                            districtsOfProvince.add(districtsOfCity)
                            districtItemsOfProvince.add(districtItemsOfCity)
                        }
                    } else {
                        // A province without cities gets one empty city and an empty district
                        // list, so every province index still has a city entry for the picker to
                        // index.
                        citiesOfProvince.add("")
                        districtsOfProvince.add(ArrayList())
                        cityItemsOfProvince.add(NamedItem("", ""))
                        districtItemsOfProvince.add(ArrayList())
                    }
                    cityList.add(citiesOfProvince)
                    districtList.add(districtsOfProvince)
                    cityItems.add(cityItemsOfProvince)
                    districtItems.add(districtItemsOfProvince)
                   
                }
                val builder = OptionsPickerBuilder(this@JoinActivity
                ) { options1: Int, options2: Int, options3: Int, v: View? ->
                    var province = provinceList[options1]
                    // ifEmpty { null } turns an empty list into null before indexing, so a missing
                    // level yields "" instead of an index error.
                    var city = cityList.get(options1).run { ifEmpty { null } }?.get(options2) ?: ""
                    // Districts are looked up only when a city was found; a city with no area list
                    // gives an empty district.
                    var district = if (city.isNotEmpty()) {
                        districtList.get(options1)[options2].run { ifEmpty { null } }?.get(
                            options3
                        ) ?: ""
                    } else {
                        ""
                    }

                    var sCityCode: String? = ""
                    // With a city but no district, the code comes from the city level. A province
                    // without children gives its own code.
                    if (district.isEmpty() && city.isNotEmpty()) {
                        sCityCode =
                            cityItems[options1].run { ifEmpty { null } }?.get(options2)?.adCode
                                ?: ""
                    } else if (city.isEmpty()) {
                        sCityCode = provinceItems[options1].adCode
                    } else {
                        sCityCode =
                            districtItems[options1][options2].run { ifEmpty { null } }?.get(options3)?.adCode
                                ?: ""
                    }
                    // The code goes into the field and the joined names into the view; submitJoin
                    // needs both.
                    this@JoinActivity.city = sCityCode
                    this@JoinActivity.findViewById<TextView>(R.id.UI_JoinCity).text =
                        province + city + district
                }
                builder.setTitleText("城市选择")
                builder.setDividerColor(Color.BLACK)
                builder.setTextColorCenter(Color.BLACK)
                builder.setContentTextSize(20)
                val pvOptions = builder.build<Any?>()
                // The three lists must share the same nesting by index, which the loop above keeps
                // even for provinces and cities without children.
                pvOptions.setPicker(provinceList, cityList, districtList)
                pvOptions.show()


            }
        }


    }

}
