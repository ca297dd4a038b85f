/*
 * The builder keeps the title, colours and text size; build() gives an OptionsPickerView, whose
 * setPicker stores the option lists and fills the wheels, while show() builds and opens the
 * dialog. A change on wheel 0 refills wheel 1, which refills wheel 2, and a change on wheel 1
 * refills only wheel 2. Each refill moves the refilled wheel back to index 0.
 */
package builder

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

/**
 * A picker of up to three linked levels (e.g. province, city, area): each level lists the options
 * under the one chosen above it. On 确定 the listener gets the three chosen indexes (0 for an
 * empty level) and the button.
 */
class OptionsPickerBuilder(private val context: Context, private val listener: (Int, Int, Int, View?) -> Unit) {
    private var title = ""
    private var dividerColor = 0xFFD5D5D5.toInt()
    private var textColorCenter = 0xFF2A2A2A.toInt()
    private var contentTextSize = 18

    fun setTitleText(title: String) = apply { this.title = title }
    fun setDividerColor(color: Int) = apply { dividerColor = color }
    fun setTextColorCenter(color: Int) = apply { textColorCenter = color }
    fun setContentTextSize(size: Int) = apply { contentTextSize = size }
    fun <T> build() = OptionsPickerView<T>(this)

    class OptionsPickerView<T> internal constructor(private val builder: OptionsPickerBuilder) {
        private val context = builder.context
        val dialog = Dialog(context)
        private val wheels = List(3) { NumberPicker(context) }
        private var options1: List<T> = emptyList()
        private var options2: List<List<T>>? = null
        private var options3: List<List<List<T>>>? = null

        // Must run before show(), since show() picks which wheels to add from options2 and
        // options3.
        fun setPicker(options1: List<T>, options2: List<List<T>>?, options3: List<List<List<T>>>?) {
            this.options1 = options1
            this.options2 = options2
            this.options3 = options3
            fill(0, options1)
            wheels[0].setOnValueChangedListener { _, _, _ -> fillLevel2() }
            wheels[1].setOnValueChangedListener { _, _, _ -> fillLevel3() }
            // Fills levels two and three for the first entry of level one.
            fillLevel2()
        }

        fun show() {
            val bar = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(Button(context).apply { text = "取消"; setOnClickListener { dialog.dismiss() } })
                addView(TextView(context).apply { text = builder.title; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Button(context).apply {
                    text = "确定"
                    setOnClickListener { v ->
                        dialog.dismiss()
                        // Each wheel's range is 0..size-1, so its value is the index into its
                        // list; an empty level reports 0.
                        builder.listener(wheels[0].value, wheels[1].value, wheels[2].value, v)
                    }
                })
            }
            val row = LinearLayout(context).apply {
                // Each wheel is added when its own list is set, so a null options2 with a non-null
                // options3 still shows wheel 2.
                wheels.filterIndexed { i, _ -> i == 0 || (i == 1 && options2 != null) || (i == 2 && options3 != null) }.forEach {
                    addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            }
            // NumberPicker's textColor and textSize setters exist only from API 29; older devices
            // keep the default look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) wheels.forEach {
                it.textColor = builder.textColorCenter
                it.textSize = builder.contentTextSize * context.resources.displayMetrics.scaledDensity
            }
            dialog.setContentView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                addView(bar)
                // A divider one pixel high.
                addView(View(context).apply { setBackgroundColor(builder.dividerColor) }, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                addView(row)
            })
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        private fun fillLevel2() {
            // getOrNull covers a null list or one with too few entries, and either gives an empty
            // level.
            fill(1, options2?.getOrNull(wheels[0].value).orEmpty())
            fillLevel3()
        }

        private fun fillLevel3() = fill(2, options3?.getOrNull(wheels[0].value)?.getOrNull(wheels[1].value).orEmpty())

        /** An empty level shows one blank entry. */
        private fun fill(level: Int, options: List<T>) {
            val wheel = wheels[level]
            val labels = options.map { it.toString() }.ifEmpty { listOf("") }.toTypedArray()
            // Cleared before the range changes, since NumberPicker rejects a maxValue beyond the
            // current displayedValues array, e.g. when going from 2 labels to 5.
            wheel.displayedValues = null
            wheel.minValue = 0
            wheel.maxValue = labels.size - 1
            wheel.displayedValues = labels
            // Each refill starts at the first option, so the choices below a changed level reset.
            wheel.value = 0
            wheel.wrapSelectorWheel = false
        }
    }
}
