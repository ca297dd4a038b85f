/*
 * Robolectric tests of the wallet page: the balances from the stub server, the three entry rows
 * and the withdraw button, the case with no card, and a full withdrawal. Expected balances come
 * from the stub's balance and withdrawable helpers, read from the same state under its lock.
 * openWallet returns the controller, so the last test can stop the wallet and bring it back around
 * the withdrawal. That test adds a pending record of 100 to the server state and leaves it there.
 */
package com.talribex.distributionedition.wallet

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.user.wallet.UserWalletActivity
import com.talribex.distributionedition.activity.user.wallet.bank.BankCardManagerActivity
import com.talribex.distributionedition.activity.user.wallet.transaction.TransactionRecordActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawRecordActivity
import com.talribex.distributionedition.activity.user.wallet.withdraw.WithDrawResultActivity
import com.talribex.distributionedition.bean.BankBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.balance
import stubs.server.withdrawable

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val st get() = Backend.server.state
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun started(a: Activity): android.content.Intent {
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /**
     * Waits until the balance text is non-empty, meaning the wallet data has been bound.
     */
    private fun openWallet() = Robolectric.buildActivity(UserWalletActivity::class.java).setup()
        .also { c -> waitUntil { c.get().findViewById<TextView?>(R.id.UI_Balance)?.text?.isNotEmpty() == true } }

    @Test
    fun walletShowsTheServerBalancesAndOpensRecordsCardsAndWithdraw() {
        val r = loginAs("13800000001")
        val wallet = openWallet().get()
        assertEquals("我的钱包", text(wallet, R.id.UI_ActionBar_Title))
        val (bal, max) = synchronized(st) { balance(st, r) to withdrawable(st, r) }
        // Amounts are shown with two decimals, e.g. 1234.5 as 1234.50.
        assertEquals("%.2f".format(bal), text(wallet, R.id.UI_Balance))
        assertEquals("%.2f".format(max), text(wallet, R.id.UI_WithDraw_Balance))
        assertEquals("%.2f".format(r.deposit), text(wallet, R.id.UI_Ensure_Balance))
        val rv = wallet.findViewById<RecyclerView>(R.id.UI_UserWallet_RecyclerView).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        // Clicks each row in order and pops its intent, so the list pairs row positions with the
        // pages they open.
        val opened = (0 until rv.childCount).map { rv.getChildAt(it).performClick(); started(wallet).component!!.className }
        assertEquals(listOf(WithDrawRecordActivity::class.java.name, TransactionRecordActivity::class.java.name,
            BankCardManagerActivity::class.java.name), opened)
        wallet.findViewById<View>(R.id.UI_WithDraw).performClick()
        val withdraw = started(wallet)
        assertEquals(WithDrawActivity::class.java.name, withdraw.component!!.className)
        // Rider 1001's card B2005 is passed along, and maxAmount equals the withdrawable amount.
        assertEquals("B2005", withdraw.getParcelableExtra<BankBean>("data")!!.id)
        assertEquals(max, withdraw.getDoubleExtra("maxAmount", 0.0), 0.001)
    }

    @Test
    fun withdrawWithoutACardOpensTheCardManager() {
        // This rider has no bound card, so withdraw opens the card manager.
        loginAs("13800000002")
        val wallet = openWallet().get()
        wallet.findViewById<View>(R.id.UI_WithDraw).performClick()
        assertEquals(BankCardManagerActivity::class.java.name, started(wallet).component!!.className)
    }

    @Test
    fun withdrawTakesFrom100ToTheMaximumLowersTheBalanceAndTheWalletReloads() {
        val r = loginAs("13800000001")
        val walletCtl = openWallet()
        val wallet = walletCtl.get()
        wallet.findViewById<View>(R.id.UI_WithDraw).performClick()
        val intent = started(wallet)
        // Moves the wallet to the background, as when the withdraw page covers it. restart below
        // then brings it back.
        walletCtl.pause().stop()
        val before = synchronized(st) { balance(st, r) }
        val max = intent.getDoubleExtra("maxAmount", 0.0)

        val w = Robolectric.buildActivity(WithDrawActivity::class.java, intent).setup().get()
        waitUntil { w.findViewById<View?>(R.id.UI_Submit) != null }
        assertEquals("尾号8888 储蓄卡", text(w, R.id.UI_Bank_Info))
        val amount = w.findViewById<EditText>(R.id.UI_WithDraw_Amount)
        val submit = w.findViewById<View>(R.id.UI_Submit)
        // The allowed range is 100 up to the maximum inclusive: 99.99 and max + 0.01 leave submit
        // disabled, and 100 enables it. This requires max to be at least 100.
        amount.setText("99.99"); assertFalse(submit.isEnabled)
        amount.setText("%.2f".format(max + 0.01)); assertFalse(submit.isEnabled)
        amount.setText("100"); assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals(WithDrawResultActivity::class.java.name, started(w).component!!.className)
        // The withdraw page finishes itself after starting the result page.
        assertTrue(w.isFinishing)
        synchronized(st) {
            assertEquals(before - 100, balance(st, r), 0.001)
            // The server now holds a new pending type-19 record of 100 for this rider.
            assertTrue(st.records.any { it.rider == r.id && it.inout_type == 19 && it.state == 0 && it.amount == 100.0 })
        }

        // Back in the wallet, the withdrawal's post makes it reload.
        walletCtl.restart().resume()
        // On coming back, the wallet reloads and shows the balance minus 100.
        waitUntil { text(wallet, R.id.UI_Balance) == "%.2f".format(before - 100) }

        // The result page is built without an intent, and its return button only finishes it.
        val result = Robolectric.buildActivity(WithDrawResultActivity::class.java).setup().get()
        result.findViewById<View>(R.id.UI_ReturnWallet).performClick()
        assertTrue(result.isFinishing)
    }
}
