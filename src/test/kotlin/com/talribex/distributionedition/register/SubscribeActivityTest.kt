/*
 * Tests the training booking flow: picking a session, applying for equipment, adding an emergency
 * contact, and what the server keeps afterwards. The booking screen starts each chooser for a
 * result. answer runs that chooser as its own Robolectric activity and feeds its result code and
 * intent back, in place of the system round trip. Riders come from newRider with cert_status 1,
 * and server-side fields are read from that same Rider object afterwards. The last test instead
 * reaches the progress screen through a seeded rider's login.
 */
package com.talribex.distributionedition.register

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.register.AddContactActivity
import com.talribex.distributionedition.activity.register.BuyEquipActivity
import com.talribex.distributionedition.activity.register.CertProcessActivity
import com.talribex.distributionedition.activity.register.SelectTimeActivity
import com.talribex.distributionedition.activity.register.SubscribeActivity
import com.talribex.distributionedition.activity.register.SubscribeSuccessActivity
import com.talribex.distributionedition.bean.SubscribeBean
import com.talribex.distributionedition.waitUntil
import com.quadera.lib.activity.DynamicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscribeActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only screens built on DynamicActivity are waited on until their content is visible. Other
     * screens are returned right after setup.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { a -> if (a is DynamicActivity) waitUntil { a.isContentVisible() } }

    /**
     * measure(0, 0) and a 480 × 2000 layout make the list bind view holders, so row can fetch the
     * first rows by position.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.UI_Recycler).apply { measure(0, 0); layout(0, 0, 480, 2000) }
    private fun Activity.row(i: Int) = rows().findViewHolderForAdapterPosition(i)!!.itemView

    /** Runs the chooser [from] asked for, lets [act] work it, and hands its answer back. */
    private fun <T : Activity> answer(from: Activity, cls: Class<T>, act: T.() -> Unit) {
        // Robolectric records a for-result start in both queues, so the also drains the plain one
        // and later nextStartedActivity checks see only later starts.
        val asked = shadowOf(from).nextStartedActivityForResult.also { shadowOf(from).nextStartedActivity }
        assertEquals(cls.name, asked.intent.component!!.className)
        val chooser = start(cls, asked.intent).apply(act)
        // The chooser must close itself on submit, or there would be no finished result to hand
        // back.
        assertTrue(chooser.isFinishing)
        shadowOf(from).receiveResult(asked.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
    }

    /**
     * Registers a rider at cert_status 1 and opens the booking screen for that rider.
     */
    private fun booking() = newRider { cert_status = 1 }.let { start(SubscribeActivity::class.java) }

    /** The intent the booking screen sends to the chooser behind [button]. */
    private fun asked(booking: Activity, button: Int): Intent { booking.click(button); return shadowOf(booking).nextStartedActivity }

    private fun chooseAfternoon(booking: Activity) {
        booking.click(R.id.UI_SelectTrain)
        // Row 1 is the afternoon session, and the booking test expects train_id 2 afterwards.
        answer(booking, SelectTimeActivity::class.java) { row(1).performClick(); click(R.id.UI_Submit) }
    }

    @Test
    fun bookingSendsSessionEquipmentAndContact() {
        val rider = newRider { cert_status = 1 }
        val booking = start(SubscribeActivity::class.java)
        booking.click(R.id.UI_Submit)
        // Submit checks in this order: session first, then equipment, then contact.
        assertEquals("请选择场次", ShadowToast.getTextOfLatestToast())
        chooseAfternoon(booking)
        assertEquals("下午场", booking.findViewById<TextView>(R.id.UI_SelectHint).text.toString())
        booking.click(R.id.UI_BuyEquip)
        // One plus on row 2 adds one of that item to what the chooser already holds.
        answer(booking, BuyEquipActivity::class.java) { row(2).findViewById<View>(R.id.UI_Plus).performClick(); click(R.id.UI_Submit) }
        booking.click(R.id.UI_Submit)
        assertEquals("请添加紧急联系人", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(booking).nextStartedActivity)
        booking.click(R.id.UI_AddContact)
        answer(booking, AddContactActivity::class.java) {
            findViewById<EditText>(R.id.UI_ContactName).setText("王五")
            findViewById<EditText>(R.id.UI_ContactPhone).setText("13700000001")
            click(R.id.UI_Submit)
        }
        booking.click(R.id.UI_Submit)
        val next = booking.nextStarted()
        assertEquals(CertProcessActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // These are the fields of the object newRider returned, read after the server saved the
        // booking.
        assertEquals(listOf(2, 0, "王五", "13700000001"), listOf(rider.train_id, rider.scene, rider.contact_name, rider.contact_phone))
        // Three items appear, one of each: the item added with row 2's plus and two items the
        // chooser started with at 1.
        assertEquals(mapOf("1" to 1, "2" to 1, "3" to 1), rider.bought)
        val progress = start(CertProcessActivity::class.java, next)
        // The progress screen built from the returned intent shows the booking and hides the
        // answer button.
        assertEquals(listOf("预约成功", "查看"), listOf(R.id.UI_TrainTip, R.id.UI_GoTrain).map { progress.findViewById<TextView>(it).text.toString() })
        assertEquals(View.INVISIBLE, progress.findViewById<View>(R.id.UI_GoAnswer).visibility)
    }

    @Test
    fun anotherSessionDropsTheEquipmentAppliedForTheLast() {
        val booking = booking()
        chooseAfternoon(booking)
        booking.click(R.id.UI_BuyEquip)
        answer(booking, BuyEquipActivity::class.java) { row(2).findViewById<View>(R.id.UI_Plus).performClick(); click(R.id.UI_Submit) }
        booking.click(R.id.UI_SelectTrain)
        // Switching to row 2 clears the equipment chosen for row 1, so the hint resets and submit
        // is refused with the same text.
        answer(booking, SelectTimeActivity::class.java) { row(2).performClick(); click(R.id.UI_Submit) }
        assertEquals("请申请装备", booking.findViewById<TextView>(R.id.UI_BuyHint).text.toString())
        booking.click(R.id.UI_Submit)
        assertEquals("请申请装备", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFullSessionCannotBeChosen() {
        val intent = asked(booking(), R.id.UI_SelectTrain)
        val list = intent.getParcelableArrayListExtra<SubscribeBean.Item>("list")!!
        val chooser = start(SelectTimeActivity::class.java, intent)
        // The first session in the intent's list whose amount is at or above its limit is full.
        // Its checkbox is hidden, and tapping it selects nothing.
        val full = chooser.row(list.indexOfFirst { it.amount >= it.limit })
        assertEquals(View.INVISIBLE, full.findViewById<CheckBox>(R.id.UI_CheckBox).visibility)
        full.performClick()
        chooser.click(R.id.UI_Submit)
        assertEquals("请选择场次", ShadowToast.getTextOfLatestToast())
        assertFalse(chooser.isFinishing)
    }

    @Test
    fun equipmentCountsKeepWhatMustBeBoughtAndSumThePrice() {
        val booking = booking()
        chooseAfternoon(booking)
        val chooser = start(BuyEquipActivity::class.java, asked(booking, R.id.UI_BuyEquip))
        val box = chooser.row(0)
        // Reducing row 0 stops at 1, because the rider must buy that item.
        box.findViewById<View>(R.id.UI_Reduce).performClick()
        assertEquals("1", box.findViewById<TextView>(R.id.UI_Count).text.toString())
        chooser.row(2).findViewById<View>(R.id.UI_Plus).performClick()
        chooser.row(2).findViewById<View>(R.id.UI_Plus).performClick()
        // The badge reads 4: the two items held at 1 plus two of row 2.
        assertEquals("4", chooser.findViewById<TextView>(R.id.UI_Dot).text.toString())
        assertTrue(chooser.findViewById<TextView>(R.id.UI_TotalPrice).text.endsWith("217.0"))
    }

    @Test
    fun contactNeedsANameOfLettersAndIsPrefilled() {
        // The form is prefilled from a map extra under "contact" with the keys contact and phone,
        // and it returns a map of the same shape.
        val form = start(AddContactActivity::class.java, Intent(app, AddContactActivity::class.java)
            .putExtra("contact", hashMapOf("contact" to "王五", "phone" to "13700000001")))
        assertEquals("王五", form.findViewById<EditText>(R.id.UI_ContactName).text.toString())
        // A digit in the name is refused, while letters alone, as in Wang, are accepted.
        form.findViewById<EditText>(R.id.UI_ContactName).setText("王5")
        form.click(R.id.UI_Submit)
        assertEquals("紧急联系人姓名格式不正确", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.UI_ContactName).setText("Wang")
        form.click(R.id.UI_Submit)
        assertEquals(mapOf("contact" to "Wang", "phone" to "13700000001"), shadowOf(form).resultIntent.getSerializableExtra("contact"))
    }

    @Test
    fun aBookedRiderSeesTheBookedSession() {
        // The rider is reached through login and the home screen rather than newRider, so this
        // seeded, already booked rider's data comes from the server.
        val progress = progressAfterLogin("13800000004")
        assertEquals(listOf("预约成功", "查看"), listOf(R.id.UI_TrainTip, R.id.UI_GoTrain).map { progress.findViewById<TextView>(it).text.toString() })
        assertEquals(View.INVISIBLE, progress.findViewById<View>(R.id.UI_GoAnswer).visibility)
        val result = start(SubscribeSuccessActivity::class.java, progress.open(R.id.UI_GoTrain))
        val texts = listOf(R.id.UI_Time, R.id.UI_Company, R.id.UI_Contact, R.id.UI_Phone).map { result.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("培训场次：14:00-17:00", "培训地址：杭州市西湖区文三路100号站点", "联系人：赵站长", "联系电话：13600000001"), texts)
        // The expected date is read from session 2 in server state, not fixed in the test.
        assertEquals("培训时间：" + Backend.server.state.sessions.first { it.id == 2 }.date, result.findViewById<TextView>(R.id.UI_Date).text.toString())
    }
}
