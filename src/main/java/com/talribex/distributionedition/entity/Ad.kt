/*
 * Realm-stored ad data: one image and link plus a home ad image, link and show flag.
 */
package com.talribex.distributionedition.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, giving Realm its no-argument constructor; id defaults to 1.
 */
open class Ad(@PrimaryKey
              var id: Int = 1,
              var image: String? = null,
              var link: String? = null,
              var homeAdImage: String? = null,
              var homeAdLink: String? = null,
              var homeAdIsShow: Boolean = false) : RealmObject() {

}
