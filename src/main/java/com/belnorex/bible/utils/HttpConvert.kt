/*
 * Turns the raw body text into a HttpResponseBean with Gson, using the Type given at construction,
 * and returns null when there is no body.
 */
package com.belnorex.bible.utils

import com.blankj.utilcode.util.GsonUtils
import com.lzy.okgo.convert.Converter
import com.melteto.pdfexpert.bean.HttpResponseBean
import java.lang.reflect.Type

/**
 * 请求返回数据处理
 */
class HttpConvert<T>(private val type: Type) : Converter<HttpResponseBean<T>> {

    override fun convertResponse(response: okhttp3.Response?): HttpResponseBean<T>? {
        var bean: HttpResponseBean<T>? = null
        if (response?.body() != null) {
            // string() reads the body stream, so it can be consumed only once per response.
            bean = GsonUtils.fromJson(response?.body()?.string(), type)
        }
        return bean
    }
}
