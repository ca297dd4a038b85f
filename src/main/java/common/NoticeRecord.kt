package common

import app.util.loadJson
import app.util.saveJson
import com.talribex.distributionedition.entity.NoticeRecord as Record

/** Notices (by name) the rider has already seen or closed, so each is shown once. */
object NoticeRecord {
    private fun records() = loadJson<Array<Record>>("NOTICE_RECORDS").orEmpty().toList()

    fun isShown(name: String) = records().any { it.id == name }

    fun markShown(name: String) {
        if (!isShown(name)) saveJson("NOTICE_RECORDS", records() + Record(name))
    }
}
