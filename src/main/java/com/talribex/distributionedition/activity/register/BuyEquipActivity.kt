/*
 * Lets the user adjust how many of each piece of equipment to request, then hands the edited list
 * back to the caller. The list arrives as the "equip" parcelable extra and is held in equipList,
 * which the adapter, the plus and minus listeners, updateTotals and the submit handler all read
 * and change in place. Each count change refreshes its own row and the summary views. On submit,
 * the same list goes back out in the result intent with RESULT_OK.
 */
package com.talribex.distributionedition.activity.register

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.SubscribeBean
import kotlinx.android.synthetic.main.dynamic_activity_subscribe_equip.*

class BuyEquipActivity : DynamicActivity() {
    // Assigned only when the extra is present, so reading it before that throws
    // UninitializedPropertyAccessException.
    private lateinit var equipList: ArrayList<SubscribeBean.Item.Equipment>
    override fun getMainLayoutId(): Int = R.layout.dynamic_activity_subscribe_equip

    override suspend fun loadData() {
        // A missing extra shows the error page, and equipList stays unassigned.
        intent.getParcelableArrayListExtra<SubscribeBean.Item.Equipment>("equip")?.let {
            equipList = it
            showContentPage()
        } ?: showErrorPage()
    }

    override fun onContentReady() {
        UI_Submit.setOnClickListener(this)
        UI_Recycler.layoutManager = LinearLayoutManager(this)
        UI_Recycler.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            val activity = this@BuyEquipActivity

            /**
             * 增加装备
             */
            private fun increaseCount(equip: SubscribeBean.Item.Equipment, holder: ViewHolder) = View.OnClickListener {
                // Changes the shared item itself, so the list returned on submit carries the new
                // count; only this row's count view is rewritten rather than rebinding the row.
                equip.num++
                holder.rootView.apply {
                    findViewById<TextView>(R.id.UI_Count).text = equip.num.toString()
                    activity.updateTotals()
                }
            }

            /**
             * 减少装备
             */
            private fun decreaseCount(equip: SubscribeBean.Item.Equipment, holder: ViewHolder) = View.OnClickListener {
                // && binds tighter than ||, so counts never go below 0, and items with buy == 1
                // never go below 1. For example, buy 1 with num 1 is ignored, while buy 0 with num
                // 1 drops to 0.
                if (equip.num == 0 || equip.buy == 1 && equip.num == 1)
                    return@OnClickListener
                equip.num--
                holder.rootView.apply {
                    findViewById<TextView>(R.id.UI_Count).text = equip.num.toString()
                    activity.updateTotals()
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                    ViewHolder(layoutInflater.inflate(R.layout.dynamic_activity_subscribe_equip_item, parent, false))

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.rootView.apply {
                    equipList[position].apply {
                        findViewById<TextView>(R.id.UI_Name).text = name
                        findViewById<TextView>(R.id.UI_Price).text = price.toString()
                        findViewById<TextView>(R.id.UI_Tip).apply {
                            this.text = if (buy == 1) "必须购买" else "建议购买"
                        }
                        findViewById<TextView>(R.id.UI_Count).text = num.toString()
                        // Listeners are replaced on every bind, so a recycled row always acts on
                        // the item now bound to it.
                        findViewById<Button>(R.id.UI_Plus).setOnClickListener(increaseCount(this, holder))
                        findViewById<Button>(R.id.UI_Reduce).setOnClickListener(decreaseCount(this, holder))
                        Glide.with(activity).load(img).fitCenter().into(findViewById<ImageView>(R.id.UI_Image))
                    }
                }
            }

            override fun getItemCount(): Int {
                return equipList.size
            }

        }
        updateTotals()
    }

    override suspend fun retryLoad() = loadData()

    override fun getActionBarTitle(): String? {
        return "申请装备"
    }

    fun updateTotals() {
        // The dot shows the total number of units across all items.
        UI_Dot.text = equipList.sumBy(SubscribeBean.Item.Equipment::num).toString()
        // Each item's price is multiplied by its num, converted to Double and summed, then put
        // after the money_sign string. For example, 12×2 plus 5×1 shows 29.0 after the sign.
        UI_TotalPrice.text = resources.getString(R.string.money_sign) + equipList.sumByDouble {
            (it.price * it.num).toDouble()
        }.toString()
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            UI_Submit -> {
                // Puts the edited list back into the launching intent, which is then returned as
                // the result.
                intent.putParcelableArrayListExtra("equip", equipList)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        }
    }
}
