/*
 * Shows the session list passed in by the caller, lets the user tick one session that still has
 * room, and returns the chosen index. initContent reads the "select" and "list" extras, then wires
 * the submit button and a RecyclerView. The RecyclerView's anonymous adapter shares subscribeItems
 * and selectedIndex with the activity. Tapping a row sets selectedIndex and rebinds every row, so
 * only that row's checkbox stays checked. submit() needs a selection and sends the index back as a
 * RESULT_OK result.
 */
package com.talribex.distributionedition.activity.register

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ToastUtil
import app.util.getViewColor
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.adapter.ViewHolder
import com.talribex.distributionedition.bean.SubscribeBean

class SelectTimeActivity : StaticActivity() {

    /**
     * Maps layout ids to views already found, so repeated lookups in onClick and the adapter skip
     * findViewById; an id that isn't found is not stored and is searched again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private var subscribeItems:ArrayList<SubscribeBean.Item>? = null
    /**
     * Index into subscribeItems, or -1 when nothing is picked; it starts from the caller's
     * "select" extra, so reopening the screen shows the earlier choice checked.
     */
    private var selectedIndex = -1

    override fun getActionBarTitle(): String? {
        return "选择场次"
    }

    /**
     * Returns null when the layout has no view with that id; the cast to T is unchecked, so a
     * wrong T only fails where the caller uses the view.
     */
    fun <T: View?> findCachedView(@IdRes resId: Int): T? {
        var cachedView = viewCache[resId]

        if (cachedView == null) {
            cachedView = findViewById<T>(resId)

            if (cachedView != null) {
                viewCache[resId] = cachedView
            }
        }

        return cachedView as T?
    }

    @Suppress("NAME_SHADOWING")
    fun submit() {
        // Without a selection the screen stays open and nothing is returned.
        if (selectedIndex < 0) {
            ToastUtil.showToast(this, "请选择场次")
            return
        }

        // Reuses the incoming intent as result data. SubscribeActivity reads the "select" extra of
        // an OK result.
        intent.putExtra("select", selectedIndex)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // Matches the clicked view against the cached submit button, the only view this activity
        // registers itself as listener for.
        when (v) {
            findCachedView<Button?>(R.id.UI_Submit) -> {
                submit()
            }
        }
    }

    override fun createMainLayout(): Int {
        return R.layout.activity_select_time
    }

    override fun initContent() {
        // -1 when the caller sent no "select" extra, meaning no row is pre-checked.
        selectedIndex = intent.getIntExtra("select", -1)
        // Stays null without a "list" extra; getItemCount then reports 0, so onBindViewHolder and
        // its !! are never reached.
        subscribeItems = intent.getParcelableArrayListExtra("list")

        // The !! throws at startup if the layout lacks these ids.
        findCachedView<Button>(R.id.UI_Submit)!!
                .setOnClickListener(this)
        findCachedView<RecyclerView>(R.id.UI_Recycler)!!
                .layoutManager = LinearLayoutManager(this)
        findCachedView<RecyclerView>(R.id.UI_Recycler)!!
                .adapter = object: RecyclerView.Adapter<ViewHolder>() {

            // notifyDataSetChanged rebinds all rows, which is what unchecks the old row: with row
            // 0 selected, tapping row 2 sets selectedIndex to 2, then row 0 rebinds unchecked and
            // row 2 checked.
            private fun onItemClick(activity: SelectTimeActivity, position: Int, v: View) {
                activity.selectedIndex = position

                activity.findCachedView<RecyclerView>(R.id.UI_Recycler)?.adapter?.notifyDataSetChanged()
            }

            override fun getItemCount(): Int {
                return subscribeItems?.size ?: 0
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(layoutInflater.inflate(R.layout.recycler_time, parent, false))
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val item = subscribeItems!![position]
                val itemView = holder.rootView
                val activity = this@SelectTimeActivity

                itemView.findViewById<TextView>(R.id.UI_Time).text = item.label
                itemView.findViewById<TextView>(R.id.UI_Count).text = item.amount.toString()
                itemView.findViewById<TextView>(R.id.UI_Limit).text = item.limit.toString()

                // A session is full once amount reaches limit, e.g. 20 of 20 (or 21 of 20); its
                // texts turn light and its checkbox is hidden.
                if (item.amount >= item.limit) {
                    itemView.findViewById<TextView>(R.id.UI_Time)
                            .setTextColor(itemView.getViewColor(R.color.colorContentLight))
                    itemView.findViewById<TextView>(R.id.UI_Count)
                            .setTextColor(itemView.getViewColor(R.color.colorContentLight))
                    itemView.findViewById<TextView>(R.id.UI_Limit)
                            .setTextColor(itemView.getViewColor(R.color.colorContentLight))

                    itemView.findViewById<CheckBox>(R.id.UI_CheckBox)
                            .visibility = View.INVISIBLE

                    // A full session can't be selected, also when the view is recycled
                    itemView.setOnClickListener(null)
                }
                else {
                    itemView.findViewById<TextView>(R.id.UI_Time)
                            .setTextColor(itemView.getViewColor(R.color.colorContentDark))
                    itemView.findViewById<TextView>(R.id.UI_Count)
                            .setTextColor(itemView.getViewColor(R.color.colorAccent))
                    itemView.findViewById<TextView>(R.id.UI_Limit)
                            .setTextColor(itemView.getViewColor(R.color.colorContentDark))

                    // Visibility is set back explicitly because a recycled holder may last have
                    // shown a full session with the checkbox hidden.
                    itemView.findViewById<CheckBox>(R.id.UI_CheckBox)
                            .visibility = View.VISIBLE

                    itemView.findViewById<CheckBox>(R.id.UI_CheckBox)
                            .isChecked = activity.selectedIndex == position

                    // The listener captures the bound position; since every tap triggers a full
                    // rebind, each row's captured position is refreshed.
                    itemView.setOnClickListener {
                        onItemClick(activity, position, it)
                    }
                }
            }

        }
    }

}
