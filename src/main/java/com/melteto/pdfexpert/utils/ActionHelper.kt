package com.melteto.pdfexpert.utils

import com.belnorex.bible.utils.HttpCallBack
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.melteto.pdfexpert.bean.HttpResponseBean

object ActionHelper {

    /**
     * Reports the event to the conversion API host; nothing waits for the answer.
     */
    fun doAction(name: String) {
        getHostInfo {
            if (it) OkGo.post<Any>("${hostUrl}api/events").headers("X-API-KEY", keyStr)
                .params(getPublicParams())
                .params("event", name).execute(
                    HttpCallBack<Any>(null, (object : TypeToken<HttpResponseBean<Any>>() {}).type)
                )
        }
    }
}
