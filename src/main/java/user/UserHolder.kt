package user

import app.util.loadJson
import app.util.saveJson
import com.talribex.distributionedition.entity.User

/**
 * The logged-in rider, kept in the preferences. Without a login it is an empty User (no key).
 */
object UserHolder {
    private var user: User? = null

    fun getUser(): User = user ?: (loadJson<User>("USER") ?: User()).also { user = it }

    /** The server's lm_id serves as both the rider's lmId and the `uuid` request header. */
    fun saveUser(userId: Int, name: String, phone: String, key: String, uuid: String, enable: Int): User =
        User(uuid = uuid, userId = userId, userName = name, userPhone = phone, key = key, lmId = uuid, enable = enable)
            .also { user = it; saveJson("USER", it) }

    /** Stores the rider's new certification state (`enable`). */
    fun updateUser(status: Int) = saveJson("USER", getUser().apply { enable = status })

    /** Logout: the key is dropped, the phone is kept to prefill the login form. */
    fun clear() = saveJson("USER", User(userPhone = getUser().userPhone).also { user = it })
}
