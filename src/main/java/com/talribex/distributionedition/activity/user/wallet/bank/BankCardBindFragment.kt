/*
 * Shows a single bind button, and tapping it opens AddBankCardActivity to start adding a card.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import android.view.View
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import kotlinx.android.synthetic.main.fragment_bank_card_bind.*

class BankCardBindFragment : StaticFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_bank_card_bind

    override fun initView() {
        // The fragment is its own click listener, so taps are routed to its onClick override.
        UI_BankBind.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when(v) {
            UI_BankBind -> {
                startActivity(Intent(context, AddBankCardActivity::class.java))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
