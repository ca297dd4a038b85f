// Stand-in for Umeng push (com.umeng.message.api): not served here; only the members this app calls.
package com.umeng.message.api

interface UPushRegisterCallback {
    fun onSuccess(deviceToken: String)
    fun onFailure(errCode: String, errDesc: String)
}

interface UPushSettingCallback {
    fun onSuccess()
    fun onFailure(errCode: String, errDesc: String)
}
