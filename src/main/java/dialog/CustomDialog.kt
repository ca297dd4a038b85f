package dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.talribex.distributionedition.R

/**
 * A centred dialog around a caller's layout. The layout's `confirmTv` runs the confirm listener and closes
 * the dialog; the back key closes it too.
 */
class CustomDialog(activity: Activity) {
    private val dialog = Dialog(activity, R.style.MyDialog)
    private var confirmListener: View.OnClickListener? = null

    fun setContentView(layoutRes: Int): CustomDialog {
        dialog.setContentView(layoutRes)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<View>(R.id.confirmTv).setOnClickListener {
            confirmListener?.onClick(it)
            dialog.dismiss()
        }
        return this
    }

    fun <T : View> findViewById(id: Int): T = dialog.findViewById(id)

    fun setConfirmListener(listener: View.OnClickListener): CustomDialog {
        confirmListener = listener
        return this
    }

    fun show() = dialog.show()
}
