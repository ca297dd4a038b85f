package app.util2

import android.content.Context
import android.util.Base64
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.awaitResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpUpload
import com.google.gson.JsonObject
import com.talribex.distributionedition.bean.QiNiuBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photo upload to the file store (Qiniu form upload): the backend hands out an upload token, whose
 * policy (the Base64 part after its last ':') names the upload host (`uploadUrl`), and the address
 * files are read from ([QiNiuBean.prefix]); a stored file is reached at prefix + its key.
 */
object QiNiuUploader {
    /** The upload token for order photos; null when the backend refuses (it shows its message). */
    suspend fun fetchToken(context: Context): QiNiuBean? = API.getQiNiuToken("order", false).data

    /** Uploads [file] and gives its address, or null when the upload fails. */
    suspend fun uploadFile(token: QiNiuBean, file: File): String? = withContext(Dispatchers.IO) {
        val policy = String(Base64.decode(token.token.substringAfterLast(':'), Base64.URL_SAFE))
        gson.fromJson(policy, JsonObject::class.java)["uploadUrl"].asString.httpUpload()
            .add(InlineDataPart(token.token, "token"), InlineDataPart(file.name, "key"), FileDataPart(file, "file", file.name))
            .awaitResult(StringDeserializer())
            .fold({ token.prefix + gson.fromJson(it, JsonObject::class.java)["key"].asString }, { null })
    }
}
