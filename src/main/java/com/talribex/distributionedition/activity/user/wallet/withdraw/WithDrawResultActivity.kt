/*
 * Confirmation screen shown after a withdrawal request. Its one button, UI_ReturnWallet, closes
 * the screen. The button is wired in initContent. onClick first lets the base class handle the
 * view.
 */
package com.talribex.distributionedition.activity.user.wallet.withdraw

import android.view.View
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import kotlinx.android.synthetic.main.activity_withdraw_result.*

class WithDrawResultActivity : StaticActivity()
{
    override fun createMainLayout() = R.layout.activity_withdraw_result

    override fun getActionBarTitle() = "提现申请"

    override fun onClick(v: View?)
    {
        super.onClick(v)
        when (v)
        {
            // Finishing returns to whatever screen started this one.
            UI_ReturnWallet ->
            {
                finish()
            }
        }
    }

    override fun initContent()
    {
        UI_ReturnWallet.setOnClickListener(this)
    }
}
