package app.config

import app.util.loadJson
import app.util.saveJson
import com.talribex.distributionedition.entity.ResourcesConfigBean

/**
 * The resources config from `/v1/resources/host` (help-page host, location source and intervals),
 * stored by the splash before anything reads it.
 */
object ResourcesConfigStore {
    private var config: ResourcesConfigBean? = null

    fun getConfig(): ResourcesConfigBean? = config ?: loadJson<ResourcesConfigBean>("RESOURCES_CONFIG").also { config = it }

    fun save(bean: ResourcesConfigBean) {
        config = bean
        saveJson("RESOURCES_CONFIG", bean)
    }
}
