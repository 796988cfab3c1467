/* Stand-in for OkGo's converter (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.convert

interface Converter<T> {
    fun convertResponse(response: okhttp3.Response?): T?
}
