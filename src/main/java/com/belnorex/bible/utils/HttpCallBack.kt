/*
 * Parses each OkGo response into a HttpResponseBean through HttpConvert, then passes only its data
 * field to the listener. On a missing body, a failed status or a request error, the listener gets
 * null instead. Every path through onSuccess and onError invokes the listener.
 */
package com.belnorex.bible.utils

import com.blankj.utilcode.util.ToastUtils
import com.lzy.okgo.callback.AbsCallback
import com.melteto.pdfexpert.bean.HttpResponseBean
import java.lang.reflect.Type
import com.lzy.okgo.model.Response

/**
 * type must describe the whole HttpResponseBean<T>, not T alone, because HttpConvert hands it
 * straight to Gson as the target type.
 */
open class HttpCallBack<T>(private var listener: ((T?) -> Unit)?, type: Type) :
    AbsCallback<HttpResponseBean<T>>() {

    private var convert: HttpConvert<T>? = HttpConvert(type)

    override fun convertResponse(response: okhttp3.Response?): HttpResponseBean<T>? {
        val resultBean = convert?.convertResponse(response)
        // The body has already been read into a string by then, so closing here releases the
        // response.
        response?.close()
        return resultBean
    }

    override fun onSuccess(response: Response<HttpResponseBean<T>>?) {
        if (response?.body() == null) {
            listener?.invoke(null)
            return
        }
        val body = response.body()
        // status_code 0 wins; otherwise status 200 is accepted, so status_code 5 with status 200
        // still counts as success.
        var success: Boolean = body?.status_code == 0
        if (!success) {
            success = body?.status == 200
        }
        if (!success) {
            ToastUtils.showShort(body?.message, *arrayOf<Any>())
            // A failed request still notifies the listener, with no data
            listener?.invoke(null)
            return
        }
        listener?.invoke(response.body()?.data)
    }

    override fun onError(response: Response<HttpResponseBean<T>>?) {
        // super.onError runs first, and the listener then gets null.
        super.onError(response)
        listener?.invoke(null)
    }

}
