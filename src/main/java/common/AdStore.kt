package common

import app.util.loadJson
import app.util.saveJson
import com.talribex.distributionedition.entity.Ad

/** The home-page ad from `/v1/ad/info`, kept for the home screen's ad dialog. */
object AdStore {
    fun getAd(): Ad? = loadJson<Ad>("AD")

    fun setAdInfo(image: String?, link: String?, isShow: Boolean) =
        saveJson("AD", (getAd() ?: Ad()).apply { homeAdImage = image; homeAdLink = link; homeAdIsShow = isShow })
}
