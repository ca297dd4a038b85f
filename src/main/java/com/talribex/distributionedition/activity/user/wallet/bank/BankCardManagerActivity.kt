/*
 * Loads the user's bank card from the API and puts one of two fragments into the main container: a
 * bind page when no card is returned, or a manager page that carries the card data. loadData,
 * retryLoad and onNewIntent all run the same loadBank path, so a new intent reloads the card and
 * can switch pages. A failed request shows the error page and places no fragment.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import com.quadera.lib.activity.BaseFragment
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import kotlinx.coroutines.launch

class BankCardManagerActivity : DynamicActivity() {

    private var bankFragment: BaseFragment? = null

    override fun getActionBarTitle(): String {
        return "我的银行卡"
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_bank_main
    }

    override fun onContentReady() {
    }

    override suspend fun retryLoad() {
        loadBank()
    }

    override suspend fun loadData() {
        loadBank()
    }

    private suspend fun loadBank() {
        // The false argument is passed as is; only isOk and data on the result are used here.
        val result = API.getBank(false)
        if (result.isOk) {
            // No bound card yet: show the bind page, otherwise show the bound card
            bankFragment = if (result.data == null) {
                BankCardBindFragment()
            } else {
                BankCardManagerFragment().also {
                    // The !! cannot fail here, because this branch runs only when data was found
                    // to be non-null.
                    it.data = result.data!!
                }
            }
            showContentPage()
            showFragment()
        } else {
            showErrorPage()
        }
    }

    private fun showFragment() {
        bankFragment?.also {
            // replace drops any fragment already in UI_Main, so repeated loads leave only one
            // fragment; commitAllowingStateLoss lets the commit go ahead even when it runs after
            // state is saved.
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.UI_Main,
                    it
                ).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        // Clears the reference so the activity no longer holds the fragment after it is destroyed.
        bankFragment = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When a new intent reaches this instance, such as the one the manager fragment sends
        // after an unbind, the card state is fetched again.
        launch {
            loadBank()
        }
    }
}
