// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): not served here; only the members this app calls.
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows inflated from one layout and bound by [convert]; optional header views sit above them in
 * one vertical header row. Positions given to callers count data rows only.
 */
abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) : RecyclerView.Adapter<K>() {
    /** The list is kept as given when it is an ArrayList (as the library keeps it), else copied. */
    var data: MutableList<T> = data as? ArrayList<T> ?: ArrayList(data.orEmpty()); private set
    private var headerLayout: LinearLayout? = null
    private var onItemClickListener: OnItemClickListener? = null
    val headerLayoutCount get() = if (headerLayout == null) 0 else 1

    protected abstract fun convert(helper: K, item: T?)

    fun getItem(position: Int): T? = data.getOrNull(position)

    fun setNewData(data: List<T>?) {
        this.data = data as? ArrayList<T> ?: ArrayList(data.orEmpty())
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position + headerLayoutCount)
        notifyItemRangeChanged(position + headerLayoutCount, data.size - position)
    }

    /** A null view is ignored. */
    fun addHeaderView(header: View?) {
        header ?: return
        val layout = headerLayout ?: LinearLayout(header.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            headerLayout = this
            notifyItemInserted(0)
        }
        (header.parent as? ViewGroup)?.removeView(header)
        layout.addView(header)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    override fun getItemCount() = headerLayoutCount + data.size

    override fun getItemViewType(position: Int) = if (position < headerLayoutCount) HEADER_VIEW else 0

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        if (viewType == HEADER_VIEW) {
            (headerLayout!!.parent as? ViewGroup)?.removeView(headerLayout)
            return BaseViewHolder(headerLayout!!) as K
        }
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as K
        holder.itemView.setOnClickListener { v ->
            val position = holder.adapterPosition - headerLayoutCount
            if (position >= 0) onItemClickListener?.onItemClick(this, v, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType != HEADER_VIEW) convert(holder, getItem(position - headerLayoutCount))
    }

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    companion object {
        const val HEADER_VIEW = 0x00000111
    }
}

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun <V : View> getView(id: Int): V = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?) = apply { getView<TextView>(id).text = text }
}
