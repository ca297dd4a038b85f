// Stand-in for Umeng push (com.umeng.message.entity): not served here; only the members this app calls.
package com.umeng.message.entity

import org.json.JSONObject

/** A push message; `raw` is its JSON body as the push service sent it. */
class UMessage(val raw: JSONObject)
