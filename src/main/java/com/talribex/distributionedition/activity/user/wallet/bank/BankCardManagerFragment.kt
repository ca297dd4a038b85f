/*
 * Shows a bound bank card from a BankBean (icon, name, masked number and type) and unbinds the
 * card when the submit view is tapped. The activity sets data before it adds the fragment, and
 * initView reads it. After a successful delete, the fragment starts BankCardManagerActivity again,
 * which reloads and then shows the bind page.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.BankBean
import com.talribex.distributionedition.request.API
import app.util.showToastFromFragment
import kotlinx.coroutines.launch

class BankCardManagerFragment : StaticFragment() {

    /**
     * Must be assigned before initView runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: BankBean

    override fun getLayoutId(): Int {
        return R.layout.activity_bank_manager
    }

    override fun initView() {
        Glide.with(this)
            .load(data.bankImg)
            .into(requireView().findViewById<ImageView>(R.id.UI_Bank_Icon))
        // For example, a 16-character code gives substring(12), which is the last four characters,
        // followed by the bank type.
        requireView().findViewById<TextView>(R.id.UI_Bank_Name).text = data.bankName
        // Shows only the last four digits of the card number
        requireView().findViewById<TextView>(R.id.UI_Bank_Info).text = "尾号${data.code.substring(data.code.length - 4)} ${data.bankType}"
        requireView().findViewById<TextView>(R.id.UI_Submit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Clicks are matched by comparing the view against the submit view found by id in the
        // fragment's view.
        if (v == view?.findViewById<TextView>(R.id.UI_Submit)) {
            launch {
                // Sends both the card id and its code. When the request fails, nothing is shown
                // and the page stays as it is.
                val result = API.delBank(data.id, data.code, true)
                if (result.isOk) {
                    this@BankCardManagerFragment.showToastFromFragment("解绑成功")
                    startActivity(
                        Intent(context, BankCardManagerActivity::class.java)
                    )
                }
            }
        }
    }
}
