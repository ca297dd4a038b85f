/*
 * Tests the city picker against the stub server: list order, text search, the letter side bar,
 * closed areas and the located city. The first init points the resource config at the stub server
 * before the activity property is built. The second init waits until the six cities have arrived,
 * so every test starts from a loaded list. A choice is checked through the intent the picker hands
 * to RegisterActivity, which carries the city's code, agent and short name.
 */
package com.talribex.distributionedition.register

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.register.CityActivity
import com.talribex.distributionedition.activity.register.RegisterActivity
import com.talribex.distributionedition.adapter.CityAdapter
import app.config.ResourcesConfigStore
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CityActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    init { ResourcesConfigStore.save(ResourcesConfigBean(host = Backend.server.baseUrl)) }
    private val activity = Robolectric.buildActivity(CityActivity::class.java).setup().get()
    private val recycler: RecyclerView get() = activity.findViewById(R.id.UI_Recycler)
    /**
     * Reads names from the adapter's current city list, so the result reflects any search
     * filtering.
     */
    private fun names() = (recycler.adapter as CityAdapter).cities!!.map { it.name }

    /** Lays the list out and draws it, section headers included. */
    private fun draw() {
        // A fixed 480 × 800 pixel size makes the list bind view holders for the visible positions,
        // which findViewHolderForAdapterPosition needs later.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 800)
        recycler.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
    }

    init { waitUntil { activity.isContentVisible() && activity.findViewById<RecyclerView>(R.id.UI_Recycler)?.adapter?.itemCount == 6 } }

    @Test
    fun citiesAreIndexedSearchedAndChosen() {
        assertEquals(listOf("北京", "杭州", "宁波", "上海", "苏州", "温州"), names())
        draw()
        activity.findViewById<EditText>(R.id.UI_Search).setText("州")
        // Search keeps only the names that contain the typed text, in their original order.
        assertEquals(listOf("杭州", "苏州", "温州"), names())
        draw()
        // The side bar jumps to the letter under the finger, within the list shown.
        val bar = activity.findViewById<View>(R.id.UI_Letter).apply { measure(0, 0); layout(0, 0, 40, 520) }
        val t = SystemClock.uptimeMillis()
        // With 26 equal bands on a 520 px bar, y = 520 × 22.5 / 26 = 450 falls in the band from
        // 440 to 460, the 23rd letter, W.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 520 * 22.5f / 26, 0))
        assertEquals("W", activity.findViewById<TextView>(R.id.UI_LetterTip).text.toString())
        draw()
        // Position 2 of the filtered list is 温州, which must show the toast checked below and start
        // nothing. Position 0, 杭州, goes on to registration.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("该区域未开通", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("330100", "1", "杭州"), listOf("adCode", "agentId", "adName").map { next.getStringExtra(it) })
    }

    @Test
    fun locationPicksTheLocatedCity() {
        // The test expects the shown text to come from the last two fields and the adCode from the
        // third. The finally block clears the property so no other test gets this location.
        System.setProperty("amap.location", "30.27,120.15,330200,宁波市,海曙区")
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            activity.click(R.id.UI_LocationCity_Ic)
            waitUntil { activity.findViewById<TextView>(R.id.UI_LocationCity).text == "宁波市-海曙区" }
            activity.click(R.id.UI_Location)
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(listOf("330200", "2", "宁波"), listOf("adCode", "agentId", "adName").map { next.getStringExtra(it) })
        } finally {
            System.clearProperty("amap.location")
        }
    }
}
