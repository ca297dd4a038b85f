/*
 * Shows a letter-sorted list of cities that the user picks from before registering, either by
 * tapping a row or by using the located city, and the list can be narrowed with a search box.
 * loadCityList fetches and sorts the cities into cityList, fills letterPositions and hands the
 * list to the adapter, while onContentReady wires up the recycler, the header decoration and the
 * listeners. letterPositions is shared state: the item decoration draws and pins letter headers
 * from it, the side letter bar scrolls with it, and each search rebuilds it for the filtered list.
 * Both kinds of pick end in navigateToRegister, which starts RegisterActivity with the area code,
 * agent id and name.
 */
package com.talribex.distributionedition.activity.register

import android.Manifest
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocationClientOption
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.CityAdapter
import com.talribex.distributionedition.bean.CityBean
import com.talribex.distributionedition.request.API

import kotlinx.android.synthetic.main.activity_city.*

import app.location.LocationTracker

import kotlin.comparisons.compareValues

import permission.PermissionHelper

import app.util.ActionRetry
import app.util.LocationDeniedAction
import app.util.LocationDeniedFallback
import app.util.ToastUtil
import app.util.dpToPx
import app.util.getContextColor

class CityActivity : DynamicActivity() {
    /**
     * Holds the full sorted list from the server and is null until a load succeeds; search results
     * are derived from it and never replace it.
     */
    private var cityList: List<CityBean.ListBean>? = null
    private lateinit var adapter: CityAdapter
    /**
     * Maps each letter to the adapter position of its first city, so sorted letters A, A, B give
     * {A=0, B=2}; the values mark the rows that get a header.
     */
    private val letterPositions = HashMap<String, Int>()
    /**
     * PaintFactory creates this on first use, and the same Paint is recoloured for every header
     * background and letter.
     */
    private val textPaint by lazy(PaintFactory)
    private val locationClient by lazy {
        LocationTracker(applicationContext, AMapLocationClientOption.AMapLocationMode.Battery_Saving)
    }
    /**
     * Holds the area code from the last successful location fix; while it is null, tapping the
     * location row starts locating instead of navigating.
     */
    private var selectedAdCode: String? = null

    override fun getMainLayoutId(): Int = R.layout.activity_city
    override fun getActionBarTitle(): String = getString(R.string.city_title)

    override suspend fun loadData() {
        loadCityList()
    }

    override suspend fun retryLoad() {
        loadData()
    }

    private suspend fun loadCityList() {
        val response = API.getCityList(false)
        // On a failed response, cityList and the adapter are left as they were and only the error
        // page is shown.
        if (!response.isOk) {
            showErrorPage()
            return
        }
        // If the data or its list is null, cityList becomes null and letterPositions keeps its
        // earlier content, because indexing only runs on a non-null sorted list.
        cityList = sortAndIndexCities(response.data as CityBean?)
        showContentPage()
        // adapter is lateinit and is assigned in setupRecycler, so that must have run before this
        // line.
        adapter.cities = cityList
        adapter.notifyDataSetChanged()
    }

    override fun onContentReady() {
        setupRecycler()
        setupDecoration()
        setupListeners()
        UI_Location.setOnClickListener(this)
        // The first callback stores the area code and shows city-district; the failure callback
        // only changes the text and leaves any earlier selectedAdCode in place.
        locationClient.setLocationListener({ location ->
            selectedAdCode = location.adCode
            UI_LocationCity.text = "${location.city}-${location.district}"
        }, {
            UI_LocationCity.text = "定位失败"
        })
        UI_LocationCity.text = "开启定位"
        UI_Banner_Location.text = getString(R.string.location_city_tips)
        UI_Banner_Location_Cancel.setOnClickListener(this)
        UI_LocationCity_Ic.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            UI_LocationCity_Ic -> locate()
            UI_Location -> {
                if (selectedAdCode == null) {
                    locate()
                } else {
                    // When no city has the located code, the agent id and name are null and
                    // navigateToRegister shows the not-opened toast.
                    val city = cityList?.find { it.code == selectedAdCode }
                    navigateToRegister(selectedAdCode, city?.agent_id, city?.name)
                }
            }
            UI_Banner_Location_Cancel -> {
                // This hides the banner for the rest of the screen's life, since nothing here
                // shows it again.
                UI_Banner_Location_Layout.visibility = View.GONE
            }
        }
    }

    private fun locate() {
        UI_LocationCity.text = "定位中..."
        val onFailure = {
            UI_LocationCity.text = "定位失败"
        }
        // Both coarse and fine location are requested; only when they are granted does the
        // trailing lambda take one fix, whose result reaches the listener set in onContentReady.
        // Denial and never-ask-again both get onFailure to reset the text.
        PermissionHelper.requestPermissions(
            this,
            *arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            rationale = ActionRetry.instance,
            onDenied = LocationDeniedAction(onFailure, this),
            onNeverAskAgain = LocationDeniedFallback(onFailure, this)
        ) {
            locationClient.startOnce()
        }
    }

    // Sorts the cities by letter and records the first position of each letter.
    private fun sortAndIndexCities(cityBean: CityBean?): List<CityBean.ListBean>? {
        // sortedWith is stable, so cities with the same letter keep the order the server sent them
        // in.
        return cityBean?.list?.sortedWith(LetterComparator())?.also { indexLetters(it) }
    }

    // Letter positions always follow the list the adapter shows, the full or the filtered one.
    private fun indexLetters(list: List<CityBean.ListBean>?) {
        letterPositions.clear()
        list?.apply {
            var last = ""
            // A position is recorded only when the letter differs from the previous item's, which
            // relies on the list being grouped by letter.
            forEachIndexed { index, item ->
                if (item.letter != last) {
                    letterPositions[item.letter] = index
                    last = item.letter
                }
            }
        }
    }

    private fun setupRecycler() {
        UI_Recycler.layoutManager = LinearLayoutManager(this)
        adapter = CityAdapter(cityList).apply {
            setOnItemClickListener {
                // This reads adapter.cities rather than cityList, so the clicked index matches the
                // filtered list shown while searching.
                val city = adapter.cities?.get(it)
                navigateToRegister(city?.code, city?.agent_id, city?.name)
            }
        }
        UI_Recycler.adapter = adapter
    }

    private fun navigateToRegister(adCode: String?, agentId: String?, adName:String?) {
        // A blank or missing area code makes the call do nothing, with no message.
        if (adCode.isNullOrBlank()) return
        // A city without an agent is not open yet, so the user gets a toast and stays here.
        // (The app's Gson reads a null string as "".)
        if (agentId.isNullOrEmpty()) {
            ToastUtil.showToast(this, "该区域未开通")
            return
        }
        Intent(
            this@CityActivity,
            RegisterActivity::class.java
        ).apply {
            putExtra("adCode", adCode)
            putExtra("agentId", agentId)
            putExtra("adName", adName)
        }.apply { startActivity(this) }
    }

    private fun setupDecoration() {
        UI_Recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // This header band height in pixels is used both as the gap above a section and as the
            // height of each drawn header.
            private val headerOffset = resources.getDimensionPixelSize(R.dimen.header_top_offset)

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Each row that starts a letter section gets headerOffset of space above it, which
                // onDraw fills with the header.
                if (letterPositions.containsValue(parent.getChildAdapterPosition(view))) {
                    outRect.top = headerOffset
                }
            }

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                (0 until parent.childCount).forEach { index ->
                    val child = parent.getChildAt(index)
                    val adapterPosition = parent.getChildAdapterPosition(child)
                    // A header is drawn only when its band lies wholly below the list's top edge;
                    // a partly hidden header is covered by the pinned one from onDrawOver.
                    if (letterPositions.containsValue(adapterPosition) && child.top - headerOffset > 0) drawLetter(
                        canvas, Rect(
                            child.left,
                            child.top - headerOffset,
                            child.right,
                            child.top
                        ), adapterPosition
                    )
                }
            }

            // Pins the current letter header and pushes it up when the next section header reaches it.
            override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.childCount == 0) return
                val child = parent.getChildAt(0)
                val adapterPosition = parent.getChildAdapterPosition(child)
                // Picks the nearest section start past the top child. If none is found this is 0,
                // which makes the child index below negative, so getChildAt gives null and no
                // push-up happens.
                val nextSectionStart = letterPositions.values.filter { it > adapterPosition }.minOrNull() ?: 0
                // The difference is taken as the next section's index among the visible children,
                // which assumes the children follow adapter positions one by one from the top
                // child.
                val offsetChild = parent.getChildAt(nextSectionStart - adapterPosition)
                val offsetChildTop = offsetChild?.top ?: 0
                val offset = offsetChildTop - headerOffset
                // With headerOffset 40 and the next section's first row at top 70, offset is 30
                // and the pinned header moves up by 10 to top -10; once offset is 40 or more, it
                // stays at 0.
                val pixelOffset = if (offset in 1..headerOffset && offset > 0) {
                    offset - headerOffset
                } else {
                    0
                }

                // The pinned header always shows the letter of the top visible child and is drawn
                // over the rows.
                drawLetter(
                    canvas,
                    Rect(child.left, pixelOffset, child.right, pixelOffset + headerOffset),
                    adapterPosition
                )
            }
        })
    }

    private fun drawLetter(canvas: Canvas, rect: Rect, position: Int) {
        // Positions outside the shown list are skipped, such as RecyclerView.NO_POSITION (-1) for
        // a child that has no adapter position.
        if (position < 0 || position >= adapter.cities?.size ?: 0) return

        val rectTop = rect.top
        val rectLeft = rect.left
        val rectRight = rect.right
        val rectBottom = rect.bottom
        val rectHeight = rectBottom - rectTop

        val text = adapter.cities!![position].letter
        val textWidth = textPaint.measureText(text)
        // The text's x is measured from the canvas's left edge, at half its own width plus a
        // padding, not from rect.left.
        val textX = textWidth / 2 + resources.getDimensionPixelSize(R.dimen.version_text_padding)
        val textY =
            rectTop + rectHeight / 2 - (textPaint.fontMetrics.bottom - textPaint.fontMetrics.top / 2) - textPaint.fontMetrics.top

        canvas.save()
        // One paint both fills the band and draws the letter, so it must be recoloured between the
        // two draws.
        textPaint.color = getContextColor(R.color.lightGray)
        canvas.drawRect(Rect(rectLeft, rectTop, rectRight, rectBottom), textPaint)
        textPaint.color = getContextColor(R.color.black2)
        canvas.drawText(text, textX, textY, textPaint)
        canvas.restore()
    }

    private fun setupListeners() {
        // A letter with no city in the current list still updates the tip but does not scroll.
        UI_Letter.setOnTouchingLetterChangedListener {
            UI_LetterTip.text = it
            if (letterPositions.containsKey(it)) {
                val linearLayoutManager = UI_Recycler.layoutManager as LinearLayoutManager
                // An offset of 0 puts the section's first row at the very top of the list.
                linearLayoutManager.scrollToPositionWithOffset(letterPositions[it]!!, 0)
            }
        }
        // Returning true consumes every touch on the letter bar; the tip shows on down and hides
        // on up.
        UI_Letter.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    UI_LetterTip.visibility = View.VISIBLE
                }
                MotionEvent.ACTION_UP -> {
                    UI_LetterTip.visibility = View.GONE
                }
            }
            true
        }
        UI_Search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty or blank query restores the full list.
                if (s.isNullOrBlank()) {
                    adapter.cities = cityList
                } else {
                    adapter.cities = cityList?.filter {
                        // Matching is a plain substring test on full_name against the text exactly
                        // as typed.
                        it.full_name.contains(s.toString())
                    }
                }
                // Re-indexing keeps the headers and the letter scrolling in step with the list now
                // shown, and the list then jumps back to its first row.
                indexLetters(adapter.cities)
                adapter.notifyDataSetChanged()
                UI_Recycler.scrollToPosition(0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onDestroy() {
        // The location client is released before the activity's own teardown.
        locationClient.destroy()
        super.onDestroy()
    }

    override fun inflateActionBar() = super.inflateActionBar().apply {
        setBackgroundColor(Color.WHITE)
    }

    private object PaintFactory : Function0<Paint> {
        override fun invoke() = Paint().apply {
            // The text size is 15 dp converted to pixels with dpToPx.
            textSize = 15.toFloat().dpToPx()
            isAntiAlias = true
        }
    }

    private class LetterComparator : Comparator<CityBean.ListBean> {
        /**
         * Letters are ordered by String.compareTo, which compares UTF-16 code units.
         */
        override fun compare(o1: CityBean.ListBean, o2: CityBean.ListBean) = compareValues(o1.letter, o2.letter)
    }
}
