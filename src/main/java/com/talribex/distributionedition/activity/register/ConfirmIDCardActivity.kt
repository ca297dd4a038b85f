/*
 * Shows the identity-card fields the user entered, each beside a label from a string array, and
 * lets them confirm or go back. The card data arrives as a parcelable extra and is read lazily, so
 * it is first touched when the list is built. Confirming sends the fields and three image files in
 * one upload call. Success deletes the local images and restarts the task at the certification
 * progress screen, while the error button only closes this screen.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.showToast
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.IDCardBean
import com.talribex.distributionedition.request.API
import java.io.File
import kotlinx.coroutines.launch

class ConfirmIDCardActivity : StaticActivity() {
    override fun getActionBarTitle() = getString(R.string.text_next)
    /**
     * The extra must be present and must be an IDCardBean, otherwise the cast throws on first
     * access.
     */
    private val bean: IDCardBean by lazy { intent.getParcelableExtra<Parcelable>("list") as IDCardBean }
    private val identityInfoKeys: Array<String> by lazy { resources.getStringArray(R.array.UI_PartnerIdentityKeys) }

    override fun getMainLayoutId() = R.layout.activity_confirm_id

    override fun initContent() {
        // Row i shows key i beside item i of this list, so the list needs at least as many entries
        // as the key array or binding throws an index error.
        val list = bean.toList()
        findViewById<Button>(R.id.UI_Confirm).setOnClickListener(this)
        findViewById<Button>(R.id.UI_Error).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.UI_Recycler).apply {
            layoutManager = LinearLayoutManager(this@ConfirmIDCardActivity)
            overScrollMode = View.OVER_SCROLL_NEVER
            adapter = object : RecyclerView.Adapter<ViewHolder>() {
                override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
                    viewHolder.itemView.apply {
                        findViewById<TextView>(R.id.UI_Key).text = identityInfoKeys[index]
                        findViewById<TextView>(R.id.UI_Value).text = list[index]
                    }
                }

                // The row count follows the label array, not the bean's list, so any extra list
                // entries are never shown.
                override fun getItemCount() = identityInfoKeys.size
                override fun onCreateViewHolder(viewGroup: ViewGroup, index: Int) = ViewHolder(
                    layoutInflater.inflate(R.layout.item_identity_card_confirm, viewGroup, false)
                )
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Clicks are matched by comparing the view with the buttons looked up again here.
        when (view) {
            findViewById<Button>(R.id.UI_Confirm) -> uploadIdCard()
            findViewById<Button>(R.id.UI_Error) -> finish()
        }
    }

    private fun uploadIdCard() {
        launch {
            // Each non-null assertion here and in the call below throws inside the coroutine if
            // the bean lacks that field, and then nothing is uploaded.
            val idCardTruthFile = File(bean.peopleImagePath!!)
            val idCardEmblemFile = File(bean.countryImagePath!!)
            val idCardHandFile = File(bean.selfImagePath!!)
            // Status falls back to 0 when the starting intent did not supply it.
            val status = intent.getIntExtra("status", 0)
            // The validity period is sent as the sign date and expiry date joined by a hyphen:
            // 20200101 and 20300101 give 20200101-20300101, and a null date is written as the text
            // null.
            val response = API.uploadIDCard(
                bean.idNumber!!,
                bean.name!!,
                bean.birthday!!,
                bean.issueAuthority!!,
                bean.address!!,
                bean.gender!!,
                bean.ethnic!!,
                "${bean.signDate}-${bean.expiryDate}",
                idCardTruthFile,
                idCardEmblemFile,
                idCardHandFile,
                status,
                true
            )
            if (response.isOk) {
                showToast("上传成功")
                // The images are deleted only after a successful upload, so after a failure they
                // remain for another try.
                idCardTruthFile.delete()
                idCardEmblemFile.delete()
                idCardHandFile.delete()
                val intent = Intent(this@ConfirmIDCardActivity, CertProcessActivity::class.java)
                // Clearing the task drops the registration screens from the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
    }
}
