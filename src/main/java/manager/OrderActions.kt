package manager

import com.talribex.distributionedition.entity.PhoneRecord
import io.realm.RealmList

/** Per order, the contacts the rider called (prefix + phone), from the grab until delivery. */
object OrderActions {
    private val records = HashMap<String, PhoneRecord>()

    fun recordGrab(orderCode: String) = records.getOrPut(orderCode) { PhoneRecord(orderCode, RealmList()) }

    fun recordCall(orderCode: String, phone: String, prefix: String) {
        recordGrab(orderCode).contact!!.add(prefix + phone)
    }

    fun forget(orderCode: String) = records.remove(orderCode)
}
