package app.util2

import java.security.MessageDigest

object Md5Util {
    /** The MD5 digest of the UTF-8 text, as 32 lowercase hex digits. */
    fun md5Hex(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
