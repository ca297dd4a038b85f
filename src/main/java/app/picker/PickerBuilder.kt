/*
 * Builds a date dialog that sits at the bottom of the screen. The setters record options on the
 * builder, and build() hands the builder to a DatePickerView, whose init lays out the button bar
 * and one NumberPicker for each shown field. Values for all six calendar fields live in one array,
 * seeded from the selected date clamped into the range. Each wheel change writes its slot and
 * calls refresh(), which re-clamps every field from the year down, hidden ones included. On submit
 * the dialog is dismissed, then a Date is built from the array for the listener.
 */
package app.picker

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import app.listener.OnDateSelectListener
import java.util.Calendar

/**
 * A date picker in a dialog: one wheel for each field that `type` shows (year, month, day, hour,
 * minute, second), kept inside the date range. On the submit button the listener gets the date
 * (hidden fields keep the selected date's values, today's by default).
 */
class PickerBuilder(private val context: Context, private val listener: OnDateSelectListener) {
    /**
     * One flag per field, in the order year, month, day, hour, minute, second; an array shorter
     * than six leaves the missing fields hidden, since getOrElse reads them as false.
     */
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var cyclic = false
    private var title = ""
    private var cancelText = "取消"
    private var submitText = "确定"
    private var backgroundColor = 0xFFFFFFFF.toInt()
    private var cancelColor = 0xFF057DFF.toInt()
    private var submitColor = 0xFF057DFF.toInt()
    private var cancelTextSize = 17
    private var submitTextSize = 17
    private var contentTextSize = 18
    private var outSideCancelable = true
    /**
     * Calendar months are 0-based, so 0 is January here and 11 in end is December; set() leaves
     * the millisecond field at the current time's value.
     */
    private var start = Calendar.getInstance().apply { set(1900, 0, 1, 0, 0, 0) }
    private var end = Calendar.getInstance().apply { set(2100, 11, 31, 23, 59, 59) }
    private var selected = Calendar.getInstance()

    fun setType(type: BooleanArray) = apply { this.type = type }
    fun isCyclic(cyclic: Boolean) = apply { this.cyclic = cyclic }
    /** NumberPicker always shows three rows: the count is not used. */
    fun setVisibleItemCount(count: Int) = this
    /** NumberPicker spaces its rows itself: the multiplier is not used. */
    fun setLineSpacingMultiplier(multiplier: Float) = this
    fun setTitleText(text: String) = apply { title = text }
    fun setCancelText(text: String) = apply { cancelText = text }
    fun setSubmitText(text: String) = apply { submitText = text }
    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
    fun setCancelColor(color: Int) = apply { cancelColor = color }
    fun setSubmitColor(color: Int) = apply { submitColor = color }
    fun setCancelTextSize(size: Int) = apply { cancelTextSize = size }
    fun setSubmitTextSize(size: Int) = apply { submitTextSize = size }
    fun setContentTextSize(size: Int) = apply { contentTextSize = size }
    fun setOutSideCancelable(cancelable: Boolean) = apply { outSideCancelable = cancelable }
    /**
     * Copies are kept so later changes to the caller's calendars don't move the range; a null
     * leaves that bound as it was.
     */
    fun setDateRange(start: Calendar?, end: Calendar?) = apply {
        start?.let { this.start = it.clone() as Calendar }
        end?.let { this.end = it.clone() as Calendar }
    }
    /** No date after this one can be picked. */
    fun setMaxDate(max: Calendar) = apply { if (max.before(end)) end = max.clone() as Calendar }

    /** The date the wheels start on (today by default), kept inside the range. */
    fun setSelectedDate(date: Calendar) = apply { selected = date.clone() as Calendar }

    /**
     * Each call makes a new dialog from the builder's values at that moment.
     */
    fun build() = DatePickerView(this)

    class DatePickerView internal constructor(private val builder: PickerBuilder) {
        private val context = builder.context
        val dialog = Dialog(context)
        // This order fixes each field's index in values, wheels and type; largest() and date()
        // rely on year at 0, month at 1 and day at 2.
        private val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
        private val wheels = List(fields.size) { NumberPicker(context) }
        private val values: IntArray
        val dialogContainerLayout: ViewGroup

        init {
            // A selected date outside the range starts at the nearer bound, e.g. a date in 1899
            // with the default range starts at 1900-01-01 00:00:00.
            val first = if (builder.selected.before(builder.start)) builder.start else if (builder.selected.after(builder.end)) builder.end else builder.selected
            values = IntArray(fields.size) { first.get(fields[it]) }
            val bar = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(button(builder.cancelText, builder.cancelColor, builder.cancelTextSize) { dialog.dismiss() })
                addView(TextView(context).apply { text = builder.title; gravity = Gravity.CENTER; textSize = 16f },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(button(builder.submitText, builder.submitColor, builder.submitTextSize) { v ->
                    dialog.dismiss()
                    builder.listener.onDateSelect(date(), v)
                })
            }
            val row = LinearLayout(context)
            wheels.forEachIndexed { i, wheel ->
                if (!builder.type.getOrElse(i) { false }) return@forEachIndexed
                // Wheels hold Calendar's 0-based month and show it 1-based: value 0 is displayed
                // as 1.
                if (fields[i] == Calendar.MONTH) wheel.setFormatter { "${it + 1}" }
                // A new year or month can shrink the ranges of the fields below it, so every
                // change re-runs refresh over all fields.
                wheel.setOnValueChangedListener { _, _, value -> values[i] = value; refresh() }
                // NumberPicker's textSize setter exists only from API 29 and takes pixels, so the
                // sp size is scaled by scaledDensity; older devices keep the default size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) wheel.textSize = builder.contentTextSize * context.resources.displayMetrics.scaledDensity
                row.addView(wheel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            // Gives every wheel its first min, max and value before the dialog is shown.
            refresh()
            dialogContainerLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(builder.backgroundColor)
                addView(bar)
                addView(row)
            }
            val margin = (30 * context.resources.displayMetrics.density).toInt()
            dialog.setContentView(FrameLayout(context).apply {
                // The sheet spans the width less 30dp on each side and is pinned to the bottom of
                // the frame.
                addView(dialogContainerLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                    .apply { leftMargin = margin; rightMargin = margin })
            })
            dialog.setCanceledOnTouchOutside(builder.outSideCancelable)
        }

        fun show() = dialog.show()

        private fun button(text: String, color: Int, size: Int, onClick: (View) -> Unit) = TextView(context).apply {
            this.text = text
            setTextColor(color)
            textSize = size.toFloat()
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setOnClickListener(onClick)
        }

        /** Keeps every field inside the range, from the year down, and puts the values on the wheels. */
        private fun refresh() {
            // atStart stays true only while every field so far equals the range start; only then
            // is the next field bounded below by start. atEnd does the same for the end.
            var atStart = true
            var atEnd = true
            fields.forEachIndexed { i, field ->
                val min = if (atStart) builder.start.get(field) else if (field == Calendar.DAY_OF_MONTH) 1 else 0
                // E.g. with end 2100-12-31 and year 2100 picked, month max is min(11, 11) = 11 and
                // day max is min(31, 31); with year 2099 atEnd turns false and later fields take
                // their largest value.
                val max = if (atEnd) minOf(builder.end.get(field), largest(i)) else largest(i)
                // If min exceeds max the range collapses to min alone.
                values[i] = values[i].coerceIn(min, maxOf(min, max))
                wheels[i].minValue = min
                wheels[i].maxValue = maxOf(min, max)
                // Set after min and max, since NumberPicker clamps a value into its current range.
                wheels[i].value = values[i]
                wheels[i].wrapSelectorWheel = builder.cyclic
                atStart = atStart && values[i] == builder.start.get(field)
                atEnd = atEnd && values[i] == builder.end.get(field)
            }
        }

        /** The largest value of field i, given the fields above it. */
        private fun largest(i: Int) = when (fields[i]) {
            Calendar.YEAR -> 9999
            // Counts the days of the chosen year and month, e.g. year 2024 with month 1 (February)
            // gives 29.
            Calendar.DAY_OF_MONTH -> Calendar.getInstance().apply { set(values[0], values[1], 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
            else -> Calendar.getInstance().getActualMaximum(fields[i])
        }

        // Milliseconds are zeroed because getInstance() starts from the current time.
        private fun date() = Calendar.getInstance().apply {
            set(values[0], values[1], values[2], values[3], values[4], values[5])
            set(Calendar.MILLISECOND, 0)
        }.time
    }
}
