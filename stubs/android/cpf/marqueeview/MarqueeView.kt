// Stand-in for MarqueeView (cpf.marqueeview): not served here; only the members this app calls.
package cpf.marqueeview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** One line of text that scrolls sideways while its lifecycle is resumed. */
class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        isSelected = true
    }

    /** Several texts scroll one after another. */
    fun setText(texts: List<String?>) = setText(texts.filterNotNull().joinToString("        "))

    fun bindLifecycle(lifecycle: Lifecycle) = lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> isSelected = true
            Lifecycle.Event.ON_PAUSE -> isSelected = false
            else -> {}
        }
    })
}
