/*
 * Wraps the banner notice request as one suspend call, passing false to the API and returning its
 * response unchanged.
 */
package com.talribex.distributionedition.activity.main

import com.talribex.distributionedition.bean.NoticeBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.ResponseBean

class FetchBannerNotice {
    suspend operator fun invoke(): ResponseBean<NoticeBean> {
        return API.getBannerNotice(false)
    }
}
