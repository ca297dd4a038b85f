package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the dialer with the number filled in; the rider places the call. */
fun callPhone(context: Context, phone: String) {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
